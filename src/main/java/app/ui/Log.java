/*
 * Writes a message to the console, after the class name of the object it comes from.
 */
package app.ui;

public class Log {
    public static void log(Object source, String message) {
        System.out.println(new StringBuffer().append(source.getClass().getName()).append(": ").append(message).toString());
    }
}
