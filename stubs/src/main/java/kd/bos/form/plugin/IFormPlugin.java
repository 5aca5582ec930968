/*
 * Stand-in for the platform's form plug-in type.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
