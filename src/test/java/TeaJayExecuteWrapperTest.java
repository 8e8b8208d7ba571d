import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TeaJayExecuteWrapperTest {

	private static final File jar = new File("target/teajay-execute-wrapper.jar").getAbsoluteFile();
	private static final File libdir = new File("target/teajay/dist/lib").getAbsoluteFile();

	// runs java with the given arguments in a child JVM, TEAJAYHOME set to teajayhome or removed, and returns what it prints
	private static String java(String teajayhome, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().remove("TEAJAYHOME");
		if (teajayhome != null)
			pb.environment().put("TEAJAYHOME", teajayhome);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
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
		assertEquals("-jar " + jar + " hello world", lines[0]);
		assertEquals(new File(libdir, "TeaJayUtils.jar") + File.pathSeparator + new File(libdir, "TeaJayRuntime.jar"), lines[1]);

	}

	@Test
	public void inProcessThroughClassPath() throws Exception {

		File copy = new File(libdir, jar.getName());
		Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String[] lines = java(null, "-jar", copy.getPath(), "hello", "world").split("\n");
		assertEquals("-jar " + copy + " hello world", lines[0]);
		assertTrue(lines[1].endsWith(File.pathSeparator + "TeaJayUtils.jar" + File.pathSeparator + "TeaJayRuntime.jar"));

	}

}
