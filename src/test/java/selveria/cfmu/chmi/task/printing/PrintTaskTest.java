/*
 * Runs print tasks through the task controller on the default printer, which writes PDF files into
 * a folder under the user's home, and checks the outcome. A proxy owner queues every status other
 * than RUNNING so a test can wait for the end of the task, and records every other call except
 * hashCode and equals. While the task runs, the test polls the open windows for the print dialog
 * and presses a button as a user would, then waits for the final status and, when printing, for a
 * new two-page PDF in the output folder.
 */
package selveria.cfmu.chmi.task.printing;

import static org.junit.Assert.assertEquals;

import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.task.TaskController;

import com.sun.pdfview.PDFFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * On the default printer: CUPS-PDF, which writes to $HOME/PDF. Runs under Xvfb.
 */
public class PrintTaskTest {

    /**
     * Where the printer drops its output; the test compares the folder's files before and after
     * printing.
     */
    private static final File OUTPUT = new File(System.getProperty("user.home"), "PDF");

    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private final BlockingQueue<TaskStatus> ends = new LinkedBlockingQueue<TaskStatus>();
    /**
     * hashCode and equals are identity based; status changes other than RUNNING go to ends, and
     * every other call is recorded with its arguments.
     */
    private final UIControllerStub owner = (UIControllerStub) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { UIControllerStub.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "taskStatusChanged":
                        if (args[1] != TaskStatus.RUNNING) {
                            ends.add((TaskStatus) args[1]);
                        }
                        return null;
                    default:
                        heard.add(method.getName() + " " + Arrays.asList(args));
                        return null;
                }
            });

    /**
     * Launches a print of the file, presses the named dialog button when one is given, and returns
     * the first final status, or null after thirty seconds.
     */
    private TaskStatus print(String path, String button) throws Exception {
        File file = new File(path);
        TaskController.getInstance().launch(new PrintTask<UIControllerStub>(new UsageContext("test"),
                new IPrintService() {
                    @Override
                    public boolean isLandscape() {
                        return false;
                    }

                    @Override
                    public File getPdfFile() {
                        return file;
                    }
                }), owner);
        // Polls every 100 ms for up to 300 tries, about thirty seconds, for a showing window that
        // has the button; a null button skips the wait.
        for (int i = 0; button != null && !press(button); i++) {
            if (i == 300) {
                throw new AssertionError("no print dialog");
            }
            Thread.sleep(100);
        }
        return ends.poll(30, TimeUnit.SECONDS);
    }

    /* Presses the button of the print dialog as the user does, once the dialog shows */
    private static boolean press(String text) throws Exception {
        JButton[] found = new JButton[1];
        // The search and the click run on the Swing event thread while this thread waits; the
        // one-element array carries the found button out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    found[0] = find(window, text);
                }
            }
            if (found[0] != null) {
                found[0].doClick();
            }
        });
        return found[0] != null;
    }

    /**
     * Depth-first search of the component tree for a button whose text matches exactly.
     */
    private static JButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
            JButton button = component instanceof Container ? find((Container) component, text) : null;
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void printsEveryPageOnThePrinter() throws Exception {
        OUTPUT.mkdirs();
        // The files present before printing, so a PDF already there is not taken for the new one.
        List<File> before = Arrays.asList(OUTPUT.listFiles());
        assertEquals(TaskStatus.FINISHED_SUCCESS, print("src/test/resources/two-pages.pdf", "Print"));
        assertEquals(Arrays.asList("showMessage [Print performed successfully]", "notifyPrintingStatus [SUCCESS]"),
                heard);
        // The file may appear late or be half written; pages returns -1 until it parses, so the
        // loop keeps polling for up to about thirty seconds.
        for (int i = 0; i < 300; i++) {
            for (File printed : OUTPUT.listFiles()) {
                if (!before.contains(printed) && pages(printed) == 2) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing printed in " + OUTPUT);
    }

    /**
     * Maps the whole file read-only and counts its pages; any failure, such as while the file is
     * still being written, gives -1.
     */
    private static int pages(File pdf) {
        try (RandomAccessFile file = new RandomAccessFile(pdf, "r")) {
            return new PDFFile(file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length())).getNumPages();
        } catch (Exception stillBeingWritten) {
            return -1;
        }
    }

    @Test
    public void dismissedDialogCancelsThePrint() throws Exception {
        // Cancelling the dialog is not an error: the task still finishes with success and tells
        // the owner the print was cancelled.
        assertEquals(TaskStatus.FINISHED_SUCCESS, print("src/test/resources/two-pages.pdf", "Cancel"));
        assertEquals(Arrays.asList("showMessage [Print canceled]", "notifyPrintingStatus [CANCELLED]"), heard);
    }

    @Test
    public void unreadableFileEndsInError() throws Exception {
        // No button is given, so no dialog is awaited; the missing file ends the task in error.
        assertEquals(TaskStatus.FINISHED_ERROR, print("no-such.pdf", null));
    }
}
