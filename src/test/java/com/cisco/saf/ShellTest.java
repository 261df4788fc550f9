/*
 * Drives Shell.processCommand with command lines as a user types them, against a local Forwarder
 * on a free port, and checks the text each command prints. System.out is redirected into a buffer,
 * and mark records where the output of the latest command begins. Before each test the saved
 * configuration file is deleted and a fresh Forwarder and Shell are made. After each test the
 * shared Client is shut down, debug is turned off, the Forwarder is closed and stdout is restored.
 * Outcomes that arrive later, such as connection or publish state, are awaited by repeating a
 * command until its output holds the expected text, for up to twenty seconds.
 */
package com.cisco.saf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cisco.saf.stubs.Forwarder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shell's jobs as a user types them, against the forwarder stand-in on localhost.
 */
public class ShellTest {

    /**
     * This is the file the shell saves its commands to; the tests read it back and delete it
     * around each test, so no test starts from another's configuration.
     */
    private static final File CONFIG = new File(System.getProperty("user.home"), ".service-client-config.txt");
    /**
     * Collects everything printed during a test; run and await read only the part after mark.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private Forwarder forwarder;
    private Shell shell;
    /**
     * Where the output of the last command run starts.
     */
    private int mark;

    @Before
    public void start() throws IOException {
        CONFIG.delete();
        console = System.out;
        // Autoflush pushes each println into the buffer as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        // Port 0 lets the system choose a free port, which getPort then reports.
        forwarder = new Forwarder(0, "user", "secret");
        // The Shell is made after the file is deleted, so it starts with no saved forwarder or
        // services.
        shell = new Shell();
    }

    @After
    public void stop() throws IOException {
        // getInstance hands out one shared Client, so it must be shut down here or the next test
        // would reuse it and its connection.
        Client.shutdown();
        Client.setDebug(false);
        forwarder.close();
        System.setOut(console);
        CONFIG.delete();
    }

    private String run(String commandLine) {
        // Set before the command runs, so the returned text, and later awaits, only see output
        // from this command on.
        mark = out.size();
        shell.processCommand(commandLine);
        return out.toString().substring(mark);
    }

    /**
     * Waits until the output since the last command run holds the text, running the poll command,
     * if any, between looks.
     */
    private void await(String poll, String expected) throws InterruptedException {
        // mark is not moved while waiting, so the poll command's own output is searched as well;
        // for example, show forwarder printing "status: Connected" ends a connect wait.
        long deadline = System.currentTimeMillis() + 20 * 1000;
        while (true) {
            if (poll != null) {
                shell.processCommand(poll);
            }
            if (out.toString().substring(mark).contains(expected)) {
                return;
            }
            // Fails, naming the expected text, once twenty seconds have passed without it.
            assertTrue("waited for " + expected, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private void connect() throws InterruptedException {
        run("set forwarder localhost " + forwarder.getPort() + " user secret test");
        // The connection completes in the background, so show forwarder is repeated until it
        // reports Connected.
        await("show forwarder", "status: Connected");
    }

    private void createPublished(String name) throws InterruptedException {
        run("create service " + name + " 100 1");
        run("set service " + name + " protocol TCP");
        run("set service " + name + " address 127.0.0.1 9100");
        run("set service " + name + " data a printer");
        run("publish " + name);
        // A tab followed by the name and the state matches this service's line in show services.
        await("show services", "\t" + name + " published");
    }

    @Test
    public void connectsAndShutsDown() throws InterruptedException {
        // Two calls with the same arguments must return the same Client.
        assertSame(Client.getInstance("localhost", forwarder.getPort(), "user", "secret", "twice"),
                Client.getInstance("localhost", forwarder.getPort(), "user", "secret", "twice"));
        connect();
        Client.shutdown();
        long deadline = System.currentTimeMillis() + 20 * 1000;
        // After shutdown the thread named Request Timer must end; the loop waits until no live
        // thread has that name.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Request Timer"))) {
            assertTrue("timer thread still runs", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndStaysDisconnected() throws InterruptedException {
        BlockingQueue<Object> codes = new LinkedBlockingQueue<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps the second parameter of each log record that starts with "Got Error",
                // which this test expects to be the error code.
                if (record.getMessage().startsWith("Got Error")) {
                    codes.add(record.getParameters()[1]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(Client.class.getName());
        log.addHandler(handler);
        try {
            run("set forwarder localhost " + forwarder.getPort() + " user wrong test");
            // poll returns null after twenty seconds with no code, so a missing error fails the
            // comparison instead of hanging the test.
            assertEquals(431, codes.poll(20, TimeUnit.SECONDS));
            assertTrue(run("show forwarder").contains("status: DisConnected"));
        } finally {
            // Loggers are shared by name, so the handler is removed in finally to keep it from
            // collecting in later tests.
            log.removeHandler(handler);
        }
    }

    @Test
    public void servicesAreCreatedSetShownAndRemoved() throws IOException {
        // The test does not wait for the connection before it edits and shows services.
        run("set forwarder localhost " + forwarder.getPort() + " user secret test");
        run("create service a 100 1");
        run("create service b ANY ANY");
        run("set service a protocol UDP");
        run("set service a address 127.0.0.1 9100");
        run("set service a data a printer");
        // Each "any" becomes the ANY instance word, shown below as FFFFFFFF.
        run("set service a instance 1 2 any 4");
        String shown = run("show service a");
        // Service 100 shows in hex as 64 and subservice 1 as 01; the four instance words follow in
        // brackets, also in hex.
        assertTrue(shown, shown.contains("Service ID: 64.01(01.02.FFFFFFFF.04)"));
        assertTrue(shown, shown.contains("Transport Protocol: UDP"));
        assertTrue(shown, shown.contains("Transport Address: 127.0.0.1:9100"));
        assertTrue(shown, shown.contains("a printer"));
        // dataSize 28 replaces the data with 28 letters: the alphabet, then wrapping back to "ab".
        run("set service a dataSize 28");
        assertTrue(run("show service a").contains("abcdefghijklmnopqrstuvwxyzab"));
        assertTrue(run("show services").contains("2 Services"));
        run("remove service b");
        String listed = run("show services");
        // Service a was never published, so it remains in the init state once b is gone.
        assertTrue(listed, listed.contains("1 Services") && listed.contains("\ta init"));
        run("remove services");
        assertTrue(run("show services").contains("No services are defined."));
        // Removing all services also removes their create service lines from the saved file.
        assertFalse(new String(Files.readAllBytes(CONFIG.toPath())).contains("create service"));
    }

    @Test
    public void publishesAndUnpublishes() throws InterruptedException {
        connect();
        createPublished("a");
        run("unpublish a");
        await("show services", "\ta unPublished");
    }

    @Test
    public void subscriberIsToldOfMatchesAsTheyComeAndGo() throws InterruptedException {
        connect();
        createPublished("a");
        run("create service b ANY ANY");
        run("set service b instance any any any any");
        run("subscribe b");
        // The match notice is printed without any command, so await only rereads the output.
        await(null, "Subscription Filter Matched");
        run("unpublish a");
        await(null, "Subscription Filter Lost");
        run("unsubscribe b");
        await("show services", "\tb unSubscribed");
    }

    @Test
    public void errorAnswerFallsBackToInit() throws InterruptedException {
        connect();
        createPublished("a");
        // After the instance changes, the unpublish names an identity the forwarder never stored.
        // The forwarder answers with an error, and the shell puts service a back to init.
        run("set service a instance 1 2 3 4");
        run("unpublish a");
        await("show services", "\ta init");
    }

    @Test
    public void publicationReturnsAfterForwarderRestart() throws Exception {
        connect();
        createPublished("a");
        // Kept so the restarted forwarder listens on the same port the client reconnects to.
        int port = forwarder.getPort();
        forwarder.close();
        // While no forwarder is listening, the publication waits in the
        // publishingWaitForConnection state.
        await("show services", "\ta publishingWaitForConnection");
        forwarder = new Forwarder(port, "user", "secret");
        run("show forwarder");
        await("show services", "\ta published");
    }

    @Test
    public void historyRerunsCommands() {
        // Clearing first makes the numbering start at 0.
        run("clear history");
        run("show debug");
        run("show client events");
        assertTrue(run("history").contains("0 show debug\n1 show client events\n"));
        // "!!" reruns the latest command, "!0" reruns entry 0, and "!show c" reruns the latest
        // entry starting with that text. Each rerun is added to the history as the full command.
        // The history command itself is not recorded, which is why the first rerun is numbered 2.
        assertTrue(run("!!").contains("Ignoring client events"));
        assertTrue(run("!0").contains("Client debug is set to"));
        assertTrue(run("!show c").contains("Ignoring client events"));
        assertTrue(run("history").contains("2 show client events\n3 show debug\n4 show client events\n"));
        run("clear history");
        assertFalse(run("history").contains("show"));
    }

    @Test
    public void savedConfigurationIsRestoredAtStart() throws InterruptedException {
        connect();
        run("set client events true");
        run("set debug true");
        run("create service a 100 1");
        run("set service a protocol UDP");
        run("set service a address 127.0.0.1 9100");
        run("set service a data a printer");
        run("set service a instance 1 2 3 4");
        String saved = run("show service a");
        Client.shutdown();

        // mark is reset by hand because the new Shell's startup output is not printed through run.
        mark = out.size();
        // The new Shell replays the saved file. It reconnects, recreates service a, and restores
        // the event and debug settings.
        shell = new Shell();
        await("show forwarder", "port: {" + forwarder.getPort() + "}");
        await("show forwarder", "status: Connected");
        await(null, "Changed state to {Connected}");
        // After the restore, the whole description must match what was shown before shutdown.
        assertEquals(saved, run("show service a"));
        assertTrue(run("show client events").contains("Listenering to client events"));
        assertTrue(run("show debug").contains("{true}"));
    }

    @Test
    public void anotherForwarderReplacesTheFirst() throws Exception {
        // A second forwarder on its own free port.
        Forwarder other = new Forwarder(0, "user", "secret");
        try {
            connect();
            run("create service a 100 1");
            run("set forwarder localhost " + other.getPort() + " user secret other");
            // The label and status lines must be adjacent, so the Connected state that is found
            // belongs to the new label.
            await("show forwarder", "client Label: {other}\n\tstatus: Connected");
            assertTrue(run("show forwarder").contains("port: {" + other.getPort() + "}"));
            // Switching forwarders keeps service a defined, and it stays in init.
            assertTrue(run("show services").contains("\ta init"));
            assertTrue(new String(Files.readAllBytes(CONFIG.toPath()))
                    .contains("set forwarder localhost " + other.getPort() + " user secret other"));
            // The saved file holds the password, and only its owner may read or write it.
            assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(CONFIG.toPath()));
        } finally {
            other.close();
        }
    }
}
