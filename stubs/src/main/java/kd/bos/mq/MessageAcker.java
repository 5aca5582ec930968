/*
 * Stand-in for the message queue's acknowledgement handle.
 */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
