// Stand-in for the platform's ORM design exception (kd.bos): thrown when an undeclared property is read.
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
