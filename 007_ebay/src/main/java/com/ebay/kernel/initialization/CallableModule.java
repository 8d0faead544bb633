package com.ebay.kernel.initialization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable Module Class.
 * 
 */
public class CallableModule implements Callable<CallableModule> {

    /** Initialization context containing the initialization characteristic. */
    private List<InitializationContext> contexts = new ArrayList<InitializationContext>();

    /** Associated initializer module. */
    private ModuleInterface module;
    
    // Used for Depth First Search (DFS) dependency graph
    private boolean visited = false;

    public CallableModule(InitializationContext context, ModuleInterface module) {
        addContext(context);
        this.module = module;
    }

    public boolean isVisited() {
        return visited;
    }

    /**
     * The visited flag is mutable state for dependency-graph traversal; it must be reset between
     * traversals since it is not part of equality.
     */
    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    /**
     * @return List<InitializationContext>
     */
    public List<InitializationContext> getContext() {
        return contexts;
    }

    /**
     * Adds the context unless one with the same characteristic is already present.
     * @param context
     */
    public void addContext(InitializationContext context) {
        if (context == null)
            return;

        Iterator<InitializationContext> it = getContext().iterator();
        while (it.hasNext()) {
            InitializationContext context1 = it.next();
            // Characteristics are compared with ==, so duplicates are detected by reference (or
            // primitive value), not by equals().
            if (context1.getCharacteristic() == context.getCharacteristic())
				return;
        }
        contexts.add(context);
    }

    /**
     * @return ModuleInterface
     */
    public ModuleInterface getModule() {
        return module;
    }

    /**
     * @param that
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }

        if (!(that instanceof CallableModule)) {
            return false;
        }

        CallableModule thatCallable = (CallableModule)that;
        // Two wrappers are equal when their modules share a class name, regardless of contexts or
        // visited flag; hashCode uses the same key so hash-based sets hold one entry per module
        // class.
        return thatCallable.getModule().getClass().getName().equals(getModule().getClass().getName());
    }

    /**
     * @return String
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return module.getClass().getName();
    }

    /**
     * @return int
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return module.getClass().getName().hashCode();
    }

    /**
     * @see java.util.concurrent.Callable#call()
     */
    public CallableModule call() throws Exception {
    	// Run the module's initialization for each registered context
        Iterator<InitializationContext> it = getContext().iterator();
        // Contexts run in insertion order; an exception from one context stops the remaining ones
        // and propagates to the caller of call().
        while (it.hasNext()) {
        	InitializationContext context = it.next();
            getModule().getInitializationManager().doInitialize(context); 
        }
        return this;
    }
}
