/*
 * Holds byte constants that tag agent kinds; each value is fixed, and the numbering jumps from 6
 * to 9.
 */
package valvadex.lang.pack;

public class APEnum {
	public final static byte AP_JAVA = 1; 
	public final static byte AP_NODE = 2; 
	public final static byte AP_PYTHON = 3;
	public final static byte AP_PHP = 4;
	public final static byte AP_URL_ADM = 5;
	public final static byte BSM = 6;
	public final static byte WEB_CHECK = 9;
	public final static byte OTEL	=10;
}
