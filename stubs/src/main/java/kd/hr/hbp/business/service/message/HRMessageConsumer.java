/*
 * Stand-in for the HR platform's message consumer template: the queue calls onMessage, which runs
 * the before, consume and after hooks in order.
 */
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        beforeConsumeMessage(message, messageId, resend, acker);
        consumeMessage(message, messageId, resend, acker);
        afterConsumeMessage(message, messageId, resend, acker);
    }

    protected abstract void beforeConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);

    protected abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);

    protected abstract void afterConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
