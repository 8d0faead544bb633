/*
 * Prints Java source for static with methods that pack their arguments into an Object array, one
 * method for every ordered choice of one to three parameter types. The recursion in generate
 * builds each parameter list and its array initializer side by side, printing a method before
 * extending it by one parameter, so 8 + 64 + 512 = 584 methods are written.
 */
package com.ebay.kernel.message.rt;

public class ArgCodeGenerator {

  private static final String[] types = {
    "boolean",
    "byte",
    "char",
    "int",
    "long",
    "float",
    "double",
    "Object"
  };

  /**
   * Wrapper class names matched to types by index; the empty entry for Object puts the argument
   * into the array unwrapped.
   */
  private static final String[] ptypes = {
    "Boolean",
    "Byte",
    "Character",
    "Integer",
    "Long",
    "Float",
    "Double",
    ""
  };

  private static final int TOTAL_ARGUMENTS = 3;
  
  public static void main(String[] args) {

     String initialParameter = "";
     String arrayDeclarationParameters = "";
     int permutations = 1; 
     
     generate(initialParameter, 1, arrayDeclarationParameters);
  }

  private static void generate(String in, int permutations, String arrayDeclarationParameters) {

     
     // Ends the recursion once a list would exceed three parameters.
     if (permutations > TOTAL_ARGUMENTS) {
        return;
     }
     
     for (int i = 0; i < types.length; i++) {
       
        String s = null;
        String newArrayDeclarationParameters = null;
        
        // The first parameter needs no leading comma.
        if (permutations == 1) {
           s = types[i] + " p" + permutations;
           newArrayDeclarationParameters = GetPType(i, permutations);
        }
        else {
           s = in + ", " + types[i] + " p" + permutations;
           newArrayDeclarationParameters = arrayDeclarationParameters+ ", " + GetPType(i, permutations);
        }
        
        out("    public static Object[] with(" +  s + ") {");
        out("        Object[] answer = {" +  newArrayDeclarationParameters + "} ; " );
        out("\t\treturn answer ;");
        out("    }");
        out("");

        generate(s, permutations + 1, newArrayDeclarationParameters);
     }
  }

  /**
   * For i=3 and permutations=2 this gives new Integer(p2); for Object it gives just p2.
   */
  private static String GetPType(int i, int permutations) {
     
     String pt = ptypes[i];
     String parameterName = "p" + permutations;
     
     if ("".equals(pt)) {
        return parameterName;
     }
     
     return "new " + pt+ "(" + parameterName + ")";
     
  }

  private static void out(Object o) {
     System.out.println(o);
  }
}
