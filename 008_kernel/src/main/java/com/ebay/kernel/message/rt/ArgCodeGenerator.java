/*
 * Prints Java source for overloaded static with methods that put one to three arguments into an
 * Object array. generate builds the list depth first: each call adds one parameter of every type
 * in types to the signature so far, prints that method, then recurses to add the next parameter.
 */
package com.ebay.kernel.message.rt;

/**
 * <p>
 * This class prints the source code for methods that wrap up to three
 * primitive or Object arguments into an Object array.
 * </p>
 * 
 */
public class ArgCodeGenerator {

	private static final String[] types =
	{
	"boolean",
	"byte",
	"char",
	"int",
	"long",
	"float",
	"double",
	"Object" };

	/**
	 * Lines up by index with types; the empty entry for Object passes the parameter in without
	 * wrapping.
	 */
	private static final String[] ptypes =
	{
	"Boolean",
	"Byte",
	"Character",
	"Integer",
	"Long",
	"Float",
	"Double",
	"" };

	private static final int TOTAL_ARGUMENTS = 3;

	public static void main(String[] args) {
		String initialParameter = "";
		String arrayDeclarationParameters = "";
		generate(initialParameter, 1, arrayDeclarationParameters);

	}

	private static void generate(String in, int permutations, String arrayDeclarationParameters) {

		// With eight types this prints 8 + 64 + 512 = 584 methods.
		if (permutations > TOTAL_ARGUMENTS) {
			return;
		}

		for (int i = 0; i < types.length; i++) {
			String s = null;
			String newArrayDeclarationParameters = null;
			if (permutations == 1) {
				s = types[i] + " p" + permutations;
				newArrayDeclarationParameters = GetPType(i, permutations);
			} else {
				s = in + ", " + types[i] + " p" + permutations;
				newArrayDeclarationParameters =
					arrayDeclarationParameters + ", " + GetPType(i, permutations);
			}

			out("    public static Object[] with(" + s + ") {");
			out("        Object[] answer = {" + newArrayDeclarationParameters + "} ; ");
			out("\t\treturn answer ;");
			out("    }");
			out("");

			generate(s, permutations + 1, newArrayDeclarationParameters);
		}

	}

	private static String GetPType(int i, int permutations) {
		String pt = ptypes[i];
		String parameterName = "p" + permutations;

		if ("".equals(pt))
			return parameterName;

		// For example, i = 3 and permutations = 2 give "new Integer(p2)".
		return "new " + pt + "(" + parameterName + ")";

	}

	private static void out(Object o) {
		System.out.println(o);
	}
}
