/*
 * Collects a program and its arguments in a list, each call adding one or two entries, and hands
 * them out as an array for starting a process.
 */
package renretia.fusion.publish.mvn;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the command line of a Maven run, e.g.
 * <code>new MavenCommandBuilder("./bin/mvnw").clean().packageApp().settings("./bin/settings.xml").build()</code>
 * gives <code>./bin/mvnw clean package -s ./bin/settings.xml</code>. Goals and options keep the order
 * they were added in.
 */
public class MavenCommandBuilder {

    /**
     * Entry 0 is always the executable. Nothing is quoted, so a path with spaces stays one
     * argument in build() but is ambiguous in toString().
     */
    private final List<String> command = new ArrayList<>();

    /**
     * @param executable the Maven executable (or wrapper) to run
     */
    public MavenCommandBuilder(String executable) {
        command.add(executable);
    }

    public MavenCommandBuilder clean() {
        command.add("clean");
        return this;
    }

    /**
     * Adds the package phase, which builds the app's WAR-file.
     */
    public MavenCommandBuilder packageApp() {
        command.add("package");
        return this;
    }

    /**
     * Runs Maven with the given settings file.
     */
    public MavenCommandBuilder settings(String file) {
        // The flag and the path go in as two separate arguments, as a started process expects.
        command.add("-s");
        command.add(file);
        return this;
    }

    /**
     * @return the command and its arguments, as ProcessBuilder takes them
     */
    public String[] build() {
        // Each call returns a new array, so entries added later do not change an array already
        // handed out.
        return command.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }
}
