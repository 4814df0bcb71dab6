/*
 * Two instance methods that each return the same literal string.
 */
package demo;

public class Target {
    public String kept() {
        return "original";
    }

    public String replaced() {
        return "original";
    }
}
