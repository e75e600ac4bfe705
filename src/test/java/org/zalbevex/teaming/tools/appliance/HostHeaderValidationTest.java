/*
 * Tests a menu-driven tool that turns host header validation on or off in a config file and shows
 * its current setting. Most tests start the tool's main in a child JVM through Child, which
 * gathers stdout on a reader thread, types each answer once its prompt has appeared a given number
 * of times, and then checks that the tool exits with 0. The remaining tests call the tool's static
 * methods directly. Every test first rewrites the shared config file through config, whose paths
 * come from the tool's own private constants.
 */
package org.zalbevex.teaming.tools.appliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs each menu job through main in a child JVM, as the jar runs it, then checks the rules that
 * the jobs rest on. Each test first writes the config file it starts from.
 */
class HostHeaderValidationTest
{
	/**
	 * Holds neither host header key, so the tool has to add them or report them as absent.
	 */
	private static final String SAMPLE = "# sample\nsession.timeout=30\n";

	/**
	 * Reads a private static String of the tool by reflection, so the tests follow whatever paths
	 * the tool uses; get(null) works because the field is static.
	 */
	private static String constant(String name) throws Exception
	{
		Field field = HostHeaderValidation.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	/** Writes the config file the test starts from, making the appliance folders where absent. */
	private static File config(String text) throws Exception
	{
		// The temp folder is created as well, because one test writes a file into it before
		// calling the tool.
		Files.createDirectories(Path.of(constant("TEMPDIRNAME")));
		Path file = Path.of(constant("DIRNAME")).resolve(constant("FILENAME"));
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		return file.toFile();
	}

	/** The tool in a child JVM: stdout is gathered as it comes, stderr goes to a file. */
	private static final class Child
	{
		final Process process;
		/**
		 * A StringBuffer is synchronized, so the reader thread can append while the test thread
		 * polls its contents.
		 */
		final StringBuffer out = new StringBuffer();
		/**
		 * Stderr goes to this file so that a test can read what the tool printed there line by
		 * line.
		 */
		final File err = File.createTempFile("hhv", ".err");
		final Thread reader;

		Child() throws Exception
		{
			// Uses the running JDK and classpath, so the child loads the same compiled tool class
			// as the test.
			process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), HostHeaderValidation.class.getName())
					.redirectError(err).start();
			err.deleteOnExit();
			reader = new Thread(() -> {
				try (InputStream in = process.getInputStream())
				{
					// Reads one byte at a time, so a prompt with no newline after it shows up at
					// once.
					for (int c; (c = in.read()) != -1; )
					{
						out.append((char) c);
					}
				}
				catch (Exception e)
				{
					// the child has gone
				}
			});
			// A daemon thread cannot keep the test JVM alive if a child hangs.
			reader.setDaemon(true);
			reader.start();
		}

		/** Types the answer once the prompt has appeared the given number of times on the output. */
		Child answer(String prompt, int times, String answer) throws Exception
		{
			long end = System.currentTimeMillis() + 20000;
			// Counts how often the prompt occurs, treating it as a regex. A limit of -1 keeps
			// trailing empty pieces, so "A x A" split on "A" gives three pieces and a count of 2.
			while (out.toString().split(prompt, -1).length - 1 < times)
			{
				assertTrue(System.currentTimeMillis() < end, "no prompt '" + prompt + "' in: " + out);
				Thread.sleep(20);
			}
			OutputStream in = process.getOutputStream();
			in.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
			return this;
		}

		Child option(int times, String option) throws Exception
		{
			// The count is how many times the menu has been shown, so 2 waits for the menu that
			// follows the first answer.
			return answer("Enter your option : ", times, option);
		}

		String finish() throws Exception
		{
			// exitValue throws while the process is still running, so the wait is asserted first;
			// the join then collects any output still unread.
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "still running: " + out);
			assertEquals(0, process.exitValue());
			reader.join(5000);
			return out.toString();
		}
	}

	@Test
	void enableAsksAgainForAnInvalidListThenWritesTheDomains() throws Exception
	{
		File file = config(SAMPLE);
		String domains = "Enter the complete list of trusted domains";
		// The second answer waits for the domain prompt's second appearance, which follows the
		// invalid list.
		String out = new Child().option(1, "1").answer(domains, 1, "bad domain")
				.answer(domains, 2, "example.com,example.org").finish();
		assertTrue(out.contains("Please enter a valid list of domain names. Enter again."), out);
		assertTrue(out.contains("Successfully enabled the host.header.validate setting"), out);
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.contains("host.header.validate=true"), lines.toString());
		assertTrue(lines.contains("trusted.domains=example.com,example.org"), lines.toString());
	}

	@Test
	void disableTurnsTheSettingOff() throws Exception
	{
		File file = config(SAMPLE + "host.header.validate=true\n");
		String out = new Child().option(1, "2").finish();
		assertTrue(out.contains("Successfully disabled the host.header.validate setting"), out);
		assertTrue(Files.readAllLines(file.toPath()).contains("host.header.validate=false"));
	}

	@Test
	void displayShowsTheKeyLinesOrSaysTheyAreAbsent() throws Exception
	{
		config(SAMPLE);
		String out = new Child().option(1, "3").finish();
		assertTrue(out.contains("The relevant configuration is not present in the configuration file"), out);

		config(SAMPLE + "host.header.validate=true\ntrusted.domains=example.com\n");
		Child child = new Child();
		out = child.option(1, "3").finish();
		// With both keys present, the display job prints their lines to stderr instead of the
		// absence message.
		assertFalse(out.contains("not present"), out);
		assertEquals(List.of("host.header.validate=true", "trusted.domains=example.com"),
				Files.readAllLines(child.err.toPath()));
	}

	@Test
	void quitAfterAnUnknownOptionLeavesTheFileUnchanged() throws Exception
	{
		File file = config(SAMPLE);
		// The unknown option 9 brings the menu back, and option 4 quits without touching the file.
		String out = new Child().option(1, "9").option(2, "4").finish();
		assertTrue(out.contains("Unrecognized option entered. Try again."), out);
		assertEquals(SAMPLE, Files.readString(file.toPath()));
	}

	@Test
	void enableAndDisableRewriteCommentedAndAbsentKeys() throws Exception
	{
		File file = config("#host.header.validate=false\n#trusted.domains=old.com\nsession.timeout=30\n");
		// A file already standing in the temp folder under the config's name is neither written nor moved.
		Path left = Files.writeString(Path.of(constant("TEMPDIRNAME")).resolve(constant("FILENAME")), "left");
		// Disabling leaves a commented line as it stands instead of adding an active one.
		assertTrue(HostHeaderValidation.disableSetting(file));
		assertTrue(Files.readAllLines(file.toPath()).contains("#host.header.validate=false"));

		assertTrue(HostHeaderValidation.enableSetting(file, "example.com"));
		// Enabling replaces the commented keys in place, keeping their order ahead of
		// session.timeout.
		assertEquals(List.of("host.header.validate=true", "trusted.domains=example.com", "session.timeout=30"),
				Files.readAllLines(file.toPath()));

		config("session.timeout=30\n");
		assertTrue(HostHeaderValidation.enableSetting(file, "example.com"));
		// Keys that are absent are appended, each one preceded by an empty line.
		assertEquals(List.of("session.timeout=30", "", "host.header.validate=true", "", "trusted.domains=example.com"),
				Files.readAllLines(file.toPath()));
		assertEquals("left", Files.readString(left));
		Files.delete(left);

		// A config that fails to read (this link's target gives an I/O error from its start) is left as
		// it was, not replaced by the part copied.
		Path unreadable = file.toPath().resolveSibling("unreadable");
		Files.deleteIfExists(unreadable);
		Files.createSymbolicLink(unreadable, Path.of("/proc/self/mem"));
		assertFalse(HostHeaderValidation.enableSetting(unreadable.toFile(), "example.com"));
		assertFalse(HostHeaderValidation.disableSetting(unreadable.toFile()));
		// The path is still a link, so the tool did not move a partial copy over it.
		assertTrue(Files.isSymbolicLink(unreadable));
		Files.delete(unreadable);
	}

	@Test
	void theActiveDomainListIsShownBeforeTheCommentedOne() throws Exception
	{
		File file = config("trusted.domains=active.com\n#trusted.domains=commented.com\n");
		PrintStream stdout = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// The method prints to System.out in this JVM, so stdout is swapped and then restored in
		// finally.
		System.setOut(new PrintStream(shown, true));
		try
		{
			HostHeaderValidation.printCurrentSettingIfExist(file);
		}
		finally
		{
			System.setOut(stdout);
		}
		// trim drops the line break at the end of the printed line.
		assertEquals("Present List of trusted domains : active.com", shown.toString().trim());
	}
}
