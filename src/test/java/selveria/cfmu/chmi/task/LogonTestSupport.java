/*
 * Gives logon tests one shared harness. startGateway loads the sample data, starts the gateway and
 * registers one proxy controller with ChmiAccess. logon queues the dialog answers, launches a
 * LogonTask owned by that controller and waits for its end. All state is static and shared by
 * every subclass in the JVM: the recorded calls, the queued answers, the preset role/domain
 * choice, the last customisation and the end reports. The invoke handler records calls, answers
 * dialogs from the queue and turns each non-RUNNING status change into an end report for logon.
 */
package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.cua.gateway.Gateway;
import selveria.cfmu.custom.iem.Customisation;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Logs on as the caller does: a LogonTask launched by the TaskController with a LogonControllerStub
 * owner that is also registered with ChmiAccess, against the gateway stand-in on the sample data. The
 * owner records its calls and answers the dialogs from {@link #answers} (none left: dismissed).
 */
public abstract class LogonTestSupport {

    protected static final Properties DATA = new Properties();
    /**
     * A copy-on-write list, because the task thread adds entries while the test thread reads them.
     */
    protected static final List<String> calls = new CopyOnWriteArrayList<String>();
    /**
     * One answer is consumed per credentials dialog, in queue order; poll on an empty deque gives
     * null, which counts as a dismissal.
     */
    protected static final Deque<Credentials> answers = new ArrayDeque<Credentials>();
    /**
     * 0 lets Gateway.start pick a free port. A subclass may set a port before startGateway, as
     * CertificateCheckLogonTest does with 443.
     */
    protected static int port = 0;
    protected static RoleDomain choice;
    protected static Customisation customisation;
    /**
     * invoke adds one "STATUS: message" string per final status, e.g. "FINISHED_SUCCESS: null",
     * and logon takes one per launch.
     */
    private static final BlockingQueue<String> ends = new LinkedBlockingQueue<String>();
    protected static final LogonControllerStub controller = (LogonControllerStub) Proxy.newProxyInstance(
            LogonTestSupport.class.getClassLoader(), new Class<?>[] { LogonControllerStub.class },
            LogonTestSupport::invoke);

    /**
     * Starts the gateway on {@link #port} (0: a free one) with the sample data and the extra lines, and
     * points the system properties at it.
     */
    protected static void startGateway(String... extraData) throws Exception {
        // The path is relative, so the tests must run from the directory that holds stubs/.
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/gateway.properties"))) {
            DATA.load(reader);
        }
        for (String line : extraData) {
            // The extra lines load after the file, so a key in them overrides the sample value.
            DATA.load(new StringReader(line));
        }
        // The port actually bound is written into chmi.webserver, so port 0 becomes a real port
        // here.
        System.setProperty("chmi.webserver", "http://localhost:" + Gateway.start(DATA, port).getAddress().getPort());
        System.setProperty("chmi.mainaccessurl", Gateway.PATH);
        ChmiAccess.setLogonControllerInstance(controller);
    }

    /**
     * @return the final status of the logon task and its message
     */
    protected static String logon(Credentials... dialogAnswers) throws Exception {
        // Only calls is cleared; answers left over from an earlier logon stay queued ahead of the
        // new ones.
        calls.clear();
        answers.addAll(Arrays.asList(dialogAnswers));
        TaskController.getInstance().launch(new LogonTask(new UsageContext("test")), controller);
        // Returns null if no final status arrives within 30 seconds.
        return ends.poll(30, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            // Identity semantics keep the proxy usable in hash-based collections, and these calls
            // are not recorded.
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "getState":
                return ControllerState.ACTIVE;
            case "taskStatusChanged":
                // RUNNING is skipped so that only other statuses reach ends; status changes are
                // never recorded in calls.
                if (args[1] != TaskStatus.RUNNING) {
                    ends.add(args[1] + ": " + args[2]);
                }
                return null;
            case "setProfile":
                ChmiAccess.setProfile((Profile) args[0]);
                // Only the severalRoleDomains flag is recorded, giving entries such as "setProfile
                // [false]".
                args = new Object[] { args[1] };
                break;
            case "setCustomisation":
                customisation = (Customisation) args[0];
                // With args set to null, the call is recorded as the bare name "setCustomisation".
                args = null;
                break;
            case "selectRoleAndDomain":
                // A TreeMap keyed by role key gives the recorded entry a fixed order, whatever
                // order the passed map uses.
                Map<String, List<String>> offered = new TreeMap<String, List<String>>();
                for (Map.Entry<UserRole, List<String>> entry : ((Map<UserRole, List<String>>) args[0]).entrySet()) {
                    offered.put(entry.getKey().getKey(), entry.getValue());
                }
                calls.add(name + " " + offered);
                return choice;
            default:
                break;
        }
        // Records "name [arg, ...]", e.g. "showMessage [Connecting to NM systems]"; a method
        // without parameters gets null args and is recorded by name alone.
        calls.add(args == null ? name : name + " " + Arrays.asList(args));
        // Only methods returning Credentials take an answer; every other recorded call returns
        // null, which suits the void callbacks.
        return method.getReturnType() == Credentials.class ? answers.poll() : null;
    }
}
