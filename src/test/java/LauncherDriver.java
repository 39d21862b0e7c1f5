/*
 * Starts the launcher inside this JVM, turns what its Swing windows show into text lines on the
 * saved standard output, and acts on commands read from standard input, so a test in another
 * process can follow and steer it. The main loop describes every showing window on the event
 * thread every 50 ms and prints only when the text changes. A daemon thread reads commands, looks
 * up buttons on the event thread and queues the click with invokeLater. Each dialog is disposed
 * right after it is described, so it shows up in one line and the program behind it carries on.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Starts the launcher through Main.main and prints a line each time what its windows show changes;
 * a dialog is printed once and closed. Each line read on standard input clicks the button with that
 * text once it is enabled, or, for "drag", drags the window's panel by (40, 20).
 */
public final class LauncherDriver {
    // Taken before Main sends System.out to the launcher log too.
    private static final PrintStream OUT = System.out;

    /**
     * Never returns: the loop ends only when the launcher exits the JVM or the process is killed.
     */
    public static void main(String[] args) throws Exception {
        Main.main(args);
        // A daemon, so waiting on standard input never keeps the JVM alive after the launcher
        // exits.
        Thread commands = new Thread(LauncherDriver::readCommands);
        commands.setDaemon(true);
        commands.start();
        String last = "";
        while (true) {
            // One-element array, because the lambda can only hand its result out through an
            // effectively final local.
            String[] shown = new String[1];
            // invokeAndWait reads the components on the event thread and makes the loop wait for
            // the text.
            SwingUtilities.invokeAndWait(() -> shown[0] = describeWindows());
            if (!shown[0].equals(last)) {
                // Printed only on change, so a line appears when, say, the progress bar text moves
                // on, and not every 50 ms.
                OUT.println(last = shown[0]);
            }
            Thread.sleep(50L);
        }
    }

    private static String describeWindows() {
        StringBuilder shown = new StringBuilder();
        // getWindows also lists hidden and disposed windows, which is why only showing ones are
        // described.
        for (Window window : Window.getWindows()) {
            if (!window.isShowing()) {
                continue;
            }
            // Dialog lines start with "dialog", the title and a colon, which the tests search for;
            // undecorated frames are marked so the main window can be told apart.
            if (window instanceof JDialog) {
                shown.append("dialog ").append(((JDialog) window).getTitle()).append(": ");
            } else if (window instanceof JFrame && ((JFrame) window).isUndecorated()) {
                shown.append("undecorated ");
            }
            for (Component component : components(window, new ArrayList<>())) {
                describe(component, shown);
            }
            // Disposing a modal dialog returns control to the code that opened it, and the next
            // poll no longer sees it.
            if (window instanceof JDialog) {
                window.dispose();
            }
        }
        return shown.toString();
    }

    private static void describe(Component component, StringBuilder shown) {
        // A label with an icon prints its size, e.g. "[icon 390x120]", instead of text; a disabled
        // button gets " (off)".
        if (component instanceof JLabel) {
            Icon icon = ((JLabel) component).getIcon();
            shown.append('[').append(icon == null ? ((JLabel) component).getText()
                    : "icon " + icon.getIconWidth() + "x" + icon.getIconHeight()).append("] ");
        } else if (component instanceof JProgressBar) {
            shown.append('[').append(((JProgressBar) component).getString()).append("] ");
        } else if (component instanceof JButton) {
            shown.append('[').append(((JButton) component).getText())
                    .append(component.isEnabled() ? "" : " (off)").append("] ");
        }
    }

    /**
     * Depth first, parent before children and the window itself first, which fixes the order of
     * each printed line.
     */
    private static List<Component> components(Component component, List<Component> all) {
        all.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                components(child, all);
            }
        }
        return all;
    }

    private static void readCommands() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            // Stops at end of input, when the test closes the stream or its process ends.
            for (String command; (command = in.readLine()) != null; ) {
                if (command.equals("drag")) {
                    SwingUtilities.invokeAndWait(LauncherDriver::drag);
                    continue;
                }
                JButton[] button = new JButton[1];
                // Retries every 50 ms until a showing, enabled button with exactly this text
                // exists, with no time limit; if several match, the last one walked wins.
                while (button[0] == null) {
                    Thread.sleep(50L);
                    String text = command;
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            for (Component component : components(window, new ArrayList<>())) {
                                if (component instanceof JButton && component.isShowing() && component.isEnabled()
                                        && text.equals(((JButton) component).getText())) {
                                    button[0] = (JButton) component;
                                }
                            }
                        }
                    });
                }
                // Later, because a click may open a modal dialog that the next check must see.
                SwingUtilities.invokeLater(button[0]::doClick);
            }
        } catch (Exception error) {
            // Errors go to the saved output, so they end up in the text a failed await prints.
            error.printStackTrace(OUT);
        }
    }

    private static void drag() {
        // Takes the first frame getFrames returns and assumes it is the launcher's JFrame.
        JFrame frame = (JFrame) Frame.getFrames()[0];
        JComponent panel = (JComponent) frame.getContentPane();
        Point before = frame.getLocation();
        long now = System.currentTimeMillis();
        // A press at (5,5) followed by a drag to (45,25) is a move of (40,20); dispatchEvent runs
        // the panel's listeners right away on this event thread, so the location can be read
        // afterwards.
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, now,
                InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, now + 1,
                InputEvent.BUTTON1_DOWN_MASK, 45, 25, 0, false, MouseEvent.BUTTON1));
        Point after = frame.getLocation();
        // Prints the frame's real change of location, which the test compares with 40,20.
        OUT.println("moved by " + (after.x - before.x) + "," + (after.y - before.y));
    }
}
