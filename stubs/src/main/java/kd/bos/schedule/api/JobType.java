/*
 * Stand-in for the platform's job kinds.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
