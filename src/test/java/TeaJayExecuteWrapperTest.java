/*
 * Runs the built wrapper jar in child JVMs and checks what each prints and returns, from refusal
 * messages to the argument line and class path printed by Run. The java helper stores each child's
 * exit status in exitCode, so a test reads it only after its own java call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.spi.ToolProvider;

import org.junit.Test;

public class TeaJayExecuteWrapperTest {

	private static final File jar = new File("target/teajay-execute-wrapper.jar").getAbsoluteFile();
	private static final File libdir = new File("target/teajay/dist/lib").getAbsoluteFile();
	/**
	 * Exit status of the most recent child; shared by all tests, so it is meaningful only right
	 * after a java call.
	 */
	private static int exitCode;

	// runs java with the given arguments in a child JVM, TEAJAYHOME set to teajayhome or removed, and returns what it prints
	private static String java(String teajayhome, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Cleared first so a TEAJAYHOME inherited from the test's own environment never reaches
		// the child.
		pb.environment().remove("TEAJAYHOME");
		if (teajayhome != null)
			pb.environment().put("TEAJAYHOME", teajayhome);
		Process p = pb.start();
		// Drained before waitFor so that a child filling the output pipe cannot block forever.
		String out = new String(p.getInputStream().readAllBytes());
		exitCode = p.waitFor();
		return out;
	}

	@Test
	public void refusals() throws Exception {

		assertTrue(java(null, "-cp", "target/classes", "TeaJayExecuteWrapper").contains("not beeing executed inside a jar"));
		assertTrue(java(null, "-jar", jar.getPath(), "x").contains("unable to locate TeaJay runtime"));
		assertTrue(java("target", "-jar", jar.getPath(), "x").contains("cannot read"));

	}

	@Test
	public void childJvmThroughTeajayhome() throws Exception {

		String[] lines = java("target/teajay", "-jar", jar.getPath(), "hello", "world").split("\n");
		// Run prints its arguments and then its class path, so line two must hold both libs under
		// TEAJAYHOME/dist/lib, utils first.
		assertEquals("-jar " + jar + " hello world", lines[0]);
		assertEquals(new File(libdir, "TeaJayUtils.jar") + File.pathSeparator + new File(libdir, "TeaJayRuntime.jar"), lines[1]);
		assertEquals(0, exitCode);

		// a runtime without Run: the child fails, and so does the wrapper
		new File("target/broken/dist/lib/TeaJayUtils.jar").mkdirs();
		// Directories named like the jars leave no Run class to load, so the expected exit status
		// is 1.
		new File("target/broken/dist/lib/TeaJayRuntime.jar").mkdirs();
		java("target/broken", "-jar", jar.getPath());
		assertEquals(1, exitCode);

	}

	@Test
	public void inProcessThroughClassPath() throws Exception {

		// The copy sits beside the libs so that the relative Class-Path entries resolve to them.
		File copy = new File(libdir, jar.getName());
		Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String[] lines = java(null, "-jar", copy.getPath(), "hello", "world").split("\n");
		assertEquals("-jar " + copy + " hello world", lines[0]);
		assertTrue(lines[1].endsWith(File.pathSeparator + "TeaJayUtils.jar" + File.pathSeparator + "TeaJayRuntime.jar"));

		// a Class-Path folded over two lines is read whole
		Files.writeString(new File("target/long.mf").toPath(), "Class-Path: " + "a ".repeat(20) + "TeaJayUtils.jar TeaJayRuntime.jar\n");
		assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "-ufm", copy.getPath(), "target/long.mf"));
		assertTrue(java(null, "-jar", copy.getPath()).trim().endsWith("TeaJayUtils.jar" + File.pathSeparator + "TeaJayRuntime.jar"));

	}

}
