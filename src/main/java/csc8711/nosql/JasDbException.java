/*
 * Checked exception carrying a plain message, for lookup, duplicate and hashing failures.
 */
package csc8711.nosql;

public class JasDbException extends Exception{

    private static final long serialVersionUID = 1L;

    public JasDbException(String msg){
        super(msg);
    }
}
