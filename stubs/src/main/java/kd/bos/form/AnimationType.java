/*
 * Stand-in for the platform's opening animations of a form.
 */
package kd.bos.form;

public enum AnimationType {
    none
}
