/*
 * Stand-in for the platform's view kinds for print-template matching.
 */
package kd.bos.print.matchtpl;

public enum ViewType {
    LIST
}
