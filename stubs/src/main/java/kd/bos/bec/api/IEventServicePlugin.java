/*
 * Stand-in for the platform's business-event service plug-in: the host calls handleEvent with each
 * event that the plug-in subscribes to.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent kdBizEvent);
}
