// Stand-in for the platform: message box kinds and answers.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OK
}
