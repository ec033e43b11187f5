package unity.functions;

/**
 * MAX(expression): the largest value that is not null, null if there is none.
 */
public class A_Max extends A_Min {

	private static final long serialVersionUID = 1L;

	public A_Max() {
		// Flips the comparison made in A_Min, so a larger value replaces best.
		sign = -1;
	}
}
