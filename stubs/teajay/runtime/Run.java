// Stand-in for the TeaJay runtime, a separate program that no registry serves:
// it prints the arguments it was given on one line, and the java.class.path it sees on another.
package teajay.runtime;

public class Run {

	public static void main(String[] args) {
		System.out.println(String.join(" ", args));
		System.out.println(System.getProperty("java.class.path"));
	}

}
