/*
 * Stand-in for the platform's operation-log service (kd.bos.service.ServiceFactory hands out the
 * one that keeps the logs in the store).
 */
package kd.bos.log.api;

public interface ILogService {
    void addLog(OpLogAppInfo logInfo);
}
