/*
 * Exercises one MIDlet over seven ordered jobs that share static state, so each test depends on
 * what the earlier ones left. start launches the gateway as a child Java process on a free port
 * and waits for its first printed line. It routes all HTTP through that process as a proxy and
 * then boots the MIDlet headless. The helpers drive the UI: shown polls the current screen, hidden
 * reaches non-public emulator methods, and send submits a number from the main form. Job 4 kills
 * the gateway and job 7 ends the MIDlet, so NAME_ASCENDING order is required.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of ../shared/JOBS.md in their order, on one M started in MicroEmulator with stubs/SmsGateway.java as its HTTP proxy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MTest
{
	static Process gateway;
	static BufferedReader printed;
	static M m;

	@BeforeClass
	public static void start() throws Exception
	{
		// The port comes from binding to 0 and closing at once, so another process could take it
		// before the gateway binds.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The last argument gives the gateway 5 messages, and jobs 2 to 4 need only three
		// successful sends.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java", "" + port, "5").start();
		printed = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		// This blocks until the gateway prints its start line, so it is listening before the
		// MIDlet runs. Reading the line here also leaves job 2's readLine the first SMS line.
		printed.readLine();
		// With the proxy set, every HTTP request from the MIDlet reaches the gateway, whatever
		// host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Headless.main(new String[] {"--appclassloader", "system", "M"});
		m = (M) MIDletBridge.getCurrentMIDlet();
	}

	@AfterClass
	public static void stop()
	{
		gateway.destroy();
	}

	static Displayable shown(Predicate<Displayable> expected) throws InterruptedException
	{
		// This waits up to 100 × 50 ms, about 5 s. It returns the current screen even if the
		// predicate never held, so the caller's assertion reports the mismatch.
		for (int i = 0; i < 100 && !expected.test(Display.getDisplay(m).getCurrent()); i++)
		{
			Thread.sleep(50);
		}
		return Display.getDisplay(m).getCurrent();
	}

	static Object hidden(Displayable d, String name) throws Exception
	{
		// getDeclaredMethod finds only methods declared on Displayable itself and throws
		// NoSuchMethodException otherwise.
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(d);
	}

	static void send(String phone) throws InterruptedException
	{
		// Earlier jobs may leave a result form or an alert showing, so the main form is brought
		// back before the phone is entered.
		Display.getDisplay(m).setCurrent(m.mainForm);
		shown(d -> d == m.mainForm);
		m.phoneField.setString(phone);
		m.commandAction(m.send, m.mainForm);
	}

	@Test
	public void job1Start() throws Exception
	{
		assertSame(m.mainForm, shown(d -> d == m.mainForm));
		assertSame(m.banner, m.mainForm.getTicker());
		assertSame(m.phoneField, m.mainForm.get(0));
		assertSame(m.contentField, m.mainForm.get(1));
		assertTrue(m.contentField.getString().length() > 0);
		Vector<?> commands = (Vector<?>) hidden(m.mainForm, "getCommands");
		assertTrue(commands.contains(m.send) && commands.contains(m.infoCommand) && commands.contains(m.back));
		// A pause and restart must not add the fields again, so the form still holds exactly 2
		// items.
		MIDletBridge.getMIDletAccess(m).pauseApp();
		MIDletBridge.getMIDletAccess(m).startApp();
		assertEquals(2, m.mainForm.size());
	}

	@Test
	public void job2SendTwiceCountsDown() throws Exception
	{
		m.contentField.setString(m.contentField.getString() + " a&b=c+d");
		send("+84987654321");
		assertSame(shown(d -> d == m.resultForm), m.resultForm);
		assertEquals("SMS to " + m.phones + ": " + m.contents.replace('\n', ' '), printed.readLine());
		// The count parsed after the first send must drop by exactly one after the second.
		int left = Integer.parseInt(m.remainingText);
		send("0912345678");
		assertSame(shown(d -> d == m.resultForm), m.resultForm);
		assertEquals(left - 1, Integer.parseInt(m.remainingText));
		String[] shownTexts = {m.remainingText, m.phones, m.contents};
		for (int i = 0; i < 3; i++)
		{
			assertTrue(((StringItem) m.resultForm.get(i)).getText().contains(shownTexts[i]));
		}
	}

	@Test
	public void job3ShortNumberMakesNoRequest() throws Exception
	{
		// This is the count expected after one more real send, because the short number must not
		// use one up.
		int left = Integer.parseInt(m.remainingText) - 1;
		Form result = m.resultForm;
		send("12");
		Alert warn = (Alert) shown(d -> d instanceof Alert);
		assertSame(AlertType.WARNING, warn.getType());
		assertNotSame(m.info, warn);
		assertSame(result, m.resultForm);
		send("0987654321");
		shown(d -> d == m.resultForm);
		assertEquals(left, Integer.parseInt(m.remainingText));
	}

	@Test
	public void job4UnreachableOrNoMarkerShowsErrorOnly() throws Exception
	{
		AtomicBoolean answered = new AtomicBoolean();
		HttpServer noMarker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noMarker.createContext("/", x ->
		{
			LockSupport.parkNanos(1000000000L);
			answered.set(true);
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		noMarker.start();
		gateway.destroy();
		// waitFor ensures the gateway's port is closed, so the first pass fails to connect; the
		// second pass reaches noMarker, whose empty reply has no count.
		gateway.waitFor();
		for (int i = 0; i < 2; i++)
		{
			Form result = m.resultForm;
			send("0987654321");
			assertFalse(answered.get());
			assertSame(AlertType.INFO, ((Alert) shown(d -> d instanceof Alert)).getType());
			assertSame(result, m.resultForm);
			System.setProperty("http.proxyPort", "" + noMarker.getAddress().getPort());
		}
		noMarker.stop(0);
	}

	@Test
	public void job5InfoReturnsToItsForm() throws Exception
	{
		for (Form form : new Form[] {m.mainForm, m.resultForm})
		{
			Display.getDisplay(m).setCurrent(form);
			shown(d -> d == form);
			m.commandAction(m.infoCommand, form);
			// The alert is dismissed through its own listener with DISMISS_COMMAND, and each time
			// this must return to the form that opened it.
			assertSame(m.info, shown(d -> d == m.info));
			((CommandListener) hidden(m.info, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, m.info);
			assertSame(form, shown(d -> d == form));
		}
	}

	@Test
	public void job6BackFromResultKeepsFields() throws Exception
	{
		// These are the values left by earlier jobs, which Back from the result form must keep.
		String phone = m.phoneField.getString();
		String content = m.contentField.getString();
		m.commandAction(m.back, m.resultForm);
		assertSame(m.mainForm, shown(d -> d == m.mainForm));
		assertEquals(phone, m.phoneField.getString());
		assertEquals(content, m.contentField.getString());
	}

	@Test
	public void job7BackOnMainFormEnds() throws Exception
	{
		m.commandAction(m.back, m.mainForm);
		// This polls for up to about 5 s until the bridge no longer reports this MIDlet as
		// current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == m; i++)
		{
			Thread.sleep(50);
		}
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}
}
