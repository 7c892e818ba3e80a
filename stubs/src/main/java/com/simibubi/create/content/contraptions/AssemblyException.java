// Stand-in for Create's AssemblyException: thrown when a contraption cannot be assembled.
package com.simibubi.create.content.contraptions;

public class AssemblyException extends Exception {
    public AssemblyException(String message) {
        super(message);
    }
}
