/*
 * Drives a logon and then a series of PDF prints from a terminal, acting both as the logon
 * controller and as the UI controller that the library calls back. main registers the instance
 * with ChmiAccess and launches a LogonTask through the shared TaskController. waitFor then blocks
 * until that task is no longer registered, and each file argument gets a PrintTask launched the
 * same way, so the tasks run strictly one after another. The callbacks print what they are told
 * and answer dialogs from standard input through the one shared reader. An empty line or end of
 * input makes a dialog return null, which the interface defines as dismissal.
 */
package selveria.cfmu.chmi.example;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.task.LogonTask;
import selveria.cfmu.chmi.task.TaskController;
import selveria.cfmu.chmi.task.cua.CertificateUtil;
import selveria.cfmu.chmi.task.printing.PrintTask;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.custom.iem.Customisation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The caller of the library on a console: logs on through the gateway named by the system properties,
 * then prints the PDF files named on the command line.
 *
 * <pre>
 * ConsoleClient [--landscape] [file.pdf ...]
 * </pre>
 *
 * Each dialog reads lines from the standard input; an empty line dismisses it.
 */
public final class ConsoleClient implements LogonControllerStub, UIControllerStub {

    /**
     * One reader over System.in is shared by every dialog, so lines typed ahead are consumed in
     * the order the dialogs ask for them.
     */
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    public static void main(final String[] args) throws Exception {
        // The basic configuration sends log4j output to the console; INFO hides the trace output
        // that LoggerAccess writes at debug level.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        ConsoleClient client = new ConsoleClient();
        // The controller is registered with ChmiAccess before any task is launched, and the same
        // object is then passed as the owner of every launch.
        ChmiAccess.setLogonControllerInstance(client);
        // The name is the usage context sent with CUA calls, and it is shared by the logon and
        // every print.
        UsageContext context = new UsageContext("CHMI");
        TaskController controller = TaskController.getInstance();
        // Blocks until the logon task is gone, whatever its final status; printing follows in
        // every case, since only the task's disappearance is awaited.
        waitFor(controller.launch(new LogonTask(context), client));

        // The flag counts only as the first argument: {"--landscape", "a.pdf"} prints a.pdf in
        // landscape starting at index 1, while {"a.pdf", "--landscape"} treats the flag as a
        // second file name.
        final boolean landscape = args.length > 0 && args[0].equals("--landscape");
        for (int i = landscape ? 1 : 0; i < args.length; i++) {
            // The file is final so that the anonymous IPrintService can capture it, and each
            // iteration makes a new service, so each task keeps its own file.
            final File file = new File(args[i]);
            IPrintService printService = new IPrintService() {
                @Override
                public boolean isLandscape() {
                    return landscape;
                }

                @Override
                public File getPdfFile() {
                    return file;
                }
            };
            // Each print task must end before the next one is launched.
            waitFor(controller.launch(new PrintTask<ConsoleClient>(context, printService), client));
        }
        // A print goes on on its own thread after its task has ended; the print dialogs' owner frames
        // would keep the JVM alive once it has.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose name ends in PrintThread are joined, and join returns at once for
            // a thread that has already ended. The thread set is a snapshot taken once, so a print
            // thread started after it is not waited for.
            if (thread.getName().endsWith("PrintThread")) {
                thread.join();
            }
        }
        // Exits with status 0 whatever the outcome of the tasks.
        System.exit(0);
    }

    /* A task is registered in the TaskController until it has ended */
    private static void waitFor(final long taskId) throws InterruptedException {
        // Polls every 100 ms, where a null status means the id is no longer registered. There is
        // no timeout.
        while (TaskController.getInstance().getStatus(taskId) != null) {
            Thread.sleep(100);
        }
    }

    /**
     * Prints the prompt without a newline and flushes it so it shows before the blocking read.
     * Returns null for an empty line, for end of input or for a read error, so callers treat all
     * three as dismissal. A line of only spaces is not empty and is returned untrimmed.
     */
    private String readLine(final String prompt) {
        System.out.print(prompt);
        System.out.flush();
        try {
            String line = in.readLine();
            return (line == null || line.isEmpty()) ? null : line;
        } catch (IOException e) {
            return null;
        }
    }

    /* Asks for a user name, unless one is given, then for the secret */
    private Credentials dialog(final String message, final String userName, final String secretLabel) {
        System.out.println(message);
        String name = userName;
        if (name == null) {
            name = readLine("  User name: ");
        } else {
            System.out.println("  User name: " + name);
        }
        // The secret is asked only when a user name exists, and either dismissal yields null
        // instead of Credentials. A user name that was passed in is echoed and cannot be changed.
        String secret = name == null ? null : readLine("  " + secretLabel + ": ");
        return secret == null ? null : new Credentials(name, secret);
    }

    /**
     * The cancellable flag is ignored by every dialog here, and an empty line always dismisses.
     */
    @Override
    public Credentials showWWWPasswordDialog(final String message, final String userName, final boolean cancellable) {
        return dialog(message, userName, "Password");
    }

    @Override
    public Credentials showProxyPasswordDialog(final String message, final String userName, final boolean cancellable) {
        return dialog(message, userName, "Password");
    }

    @Override
    public Credentials showAcePasscodeDialog(final String message, final String userName, final boolean cancellable) {
        return dialog(message, userName, "Passcode");
    }

    @Override
    public Credentials showAceNewPincodeDialog(final String message, final boolean cancellable) {
        System.out.println(message);
        String pin = readLine("  New PIN: ");
        // The second PIN entry is skipped when the first is dismissed. The two entries are not
        // compared here; they go back as user name and password.
        String again = pin == null ? null : readLine("  New PIN again: ");
        return again == null ? null : new Credentials(pin, again);
    }

    @Override
    public Credentials showAceNextPasscodeDialog(final String message, final String userName,
            final boolean cancellable) {
        return dialog(message, userName, "Next passcode");
    }

    @Override
    public RoleDomain selectRoleAndDomain(final Map<UserRole, List<String>> rolesToDomains) {
        // Flattens the map into numbered pairs in its iteration order. The number shown is the
        // list size after adding, so entry k sits at index k-1: a role FMP with domains OPS and
        // TEST lists 1) … in OPS and 2) … in TEST.
        List<RoleDomain> pairs = new ArrayList<RoleDomain>();
        System.out.println("Select a role and domain:");
        for (Map.Entry<UserRole, List<String>> entry : rolesToDomains.entrySet()) {
            for (String domain : entry.getValue()) {
                pairs.add(new RoleDomain(entry.getKey().getKey(), domain));
                System.out.println("  " + pairs.size() + ") " + entry.getKey().getKey() + " ("
                        + entry.getKey().getDescription() + ") in " + domain);
            }
        }
        // Loops until a valid number or a dismissal. parseInt's NumberFormatException and get's
        // IndexOutOfBoundsException are both RuntimeExceptions, so "0", "abc" or a number past the
        // list re-prompt. With an empty map only a dismissal can end the loop.
        while (true) {
            String choice = readLine("  Choice: ");
            if (choice == null) {
                return null;
            }
            try {
                return pairs.get(Integer.parseInt(choice.trim()) - 1);
            } catch (RuntimeException e) {
                System.out.println("  No such choice");
            }
        }
    }

    @Override
    public void setProfile(final Profile profile, final boolean severalRoleDomains) {
        // This callback is what publishes the profile to ChmiAccess, as the test controller in
        // LogonTestSupport does too.
        ChmiAccess.setProfile(profile);
        System.out.println("Profile: user " + profile.getUserName() + ", role " + profile.getRole() + " ("
                + profile.getRoleDescription() + "), domain " + profile.getDomain() + ", use cases "
                + profile.getUseCases() + ", NES " + profile.isUseNes() + " " + profile.getNesUrl()
                + (severalRoleDomains ? ", chosen among several role/domain pairs" : ""));
    }

    @Override
    public void setCustomisation(final Customisation customisation) {
        System.out.println("Customisation: " + customisation.getPairs());
    }

    @Override
    public void loginSucceeded() {
        System.out.println("Login succeeded");
    }

    @Override
    public void loginFailed(final String message) {
        System.out.println("Login failed: " + message);
    }

    @Override
    public void loginCancelled() {
        System.out.println("Login cancelled");
    }

    @Override
    public void validateCertificates() {
        System.out.println("Certificate check: " + (CertificateUtil.isCertificatesValid()
                ? "no invalid certificate recorded" : "invalid certificates\n" + CertificateUtil.getInvalidCertificates()));
    }

    @Override
    public void notifyPrintingStatus(final ProcedureStatus status) {
        System.out.println("Printing: " + status);
    }

    /**
     * Always ACTIVE, and ChmiAccess accepts a replacement controller only once the held one is
     * DISPOSED (see ChmiAccessTest).
     */
    @Override
    public ControllerState getState() {
        return ControllerState.ACTIVE;
    }

    /**
     * Every message is answered with OK, the only PromptChoices value, without waiting for input.
     */
    @Override
    public PromptChoices notifyMessage(final MessageLevel level, final String title, final String primaryText,
            final String secondaryText, final PromptOptions options) {
        System.out.println(level + ": " + title + " - " + primaryText + " " + secondaryText);
        return PromptChoices.OK;
    }

    @Override
    public void showMessage(final String message) {
        System.out.println(message);
    }

    @Override
    public void taskStatusChanged(final long taskId, final TaskStatus status, final String message) {
        System.out.println("Task " + taskId + ": " + status + (message != null ? " - " + message : ""));
    }

}
