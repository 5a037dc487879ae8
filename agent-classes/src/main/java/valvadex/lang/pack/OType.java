/*
 * Integer object-type codes; AP through CL are powers of two, while BSM and WC follow CL
 * consecutively.
 */
package valvadex.lang.pack;

public class OType {

	public final static int AP =  1;
	public final static int SM =  2;
	public final static int DB =  4;
	public final static int VR =  8;
	public final static int CL =  16;
	public final static int BSM = 17;
	public final static int WC = 18;
}
