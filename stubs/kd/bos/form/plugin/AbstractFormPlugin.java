// Stand-in for the platform's form plug-in base (kd.bos.form.plugin); only passed around here.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
