/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message.
 */
package lv.lu.mii.repository.KPImpl;

public class RepositoryNotOpenException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
