/*
 * Stand-in for the platform's data entity state. Records here keep no change tracking.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {
}
