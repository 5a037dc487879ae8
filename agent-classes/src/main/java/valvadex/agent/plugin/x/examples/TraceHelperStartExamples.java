/*
 * Runs when a traced method is entered and fills the trace context from its arguments. It stamps
 * the start time under class.method plus "st" so the end hook can measure the gap, then profiles
 * the thread stack, the parameter string, and searcher and core details taken from the first
 * argument. A String third argument becomes the login. It then derives the local context's service
 * name from the last closing XML tag of a String first argument. For setTransactionId, the first
 * argument becomes custid and the hashed mtid. Byte-array arguments are finally decoded and
 * logged.
 */
package valvadex.agent.plugin.x.examples;

import java.util.Date;

import valvadex.agent.Logger;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class TraceHelperStartExamples extends TraceHelperStart {
	@Override
	public void process(WrContext ctx, HookArgs point) {


		
		Object[] args = point.args;
		 
		if ( args != null &&   args.length > 0  ) { 
			   Object obj  = args[0]; 
			   
			   // When the lookup through method on the first argument yields non-null, that
			   // value's hash64 becomes mtid.
			   Object result = method(obj, "testParamMulti", "X-Global-Transaction-ID")	;
			   if (result !=  null  ) { 
				   if ( ctx.inner() !=null) {
			    		 
				    	ctx.inner().mtid_build_checked = true;
			    		// mtid 해시값 기록함
			    		ctx.inner().mtid = HashUtil.hash64( result.toString()  );
					    	
			     	 }	
			  }    
		}
		
		
		 // -------------------------------
		String prefix = point.class1 + "." + point.method;
		
		// Stored as a decimal string; TraceHelperEndExamples reads it back with Long.valueOf under
		// the same key.
		ctx.setAttribute(prefix + "st", new Long(System.currentTimeMillis()).toString());
		
		// WAS 쓰레드의 프로파일 값으로 추가한다.
		ctx.profile(prefix + " Start", new Date().toString());
		
		
		String s = ThreadUtil.getThreadStack();
		ctx.profile( s );
  
		// Assumes args[0] exists; the cast throws if the getParamString result is not a String.
		String param =  (String) method(point.args[0], "getParamString") ;  
		ctx.profile("OriginParams", param);

		// Truncates the text to its first 80 characters.
		if ( param != null && param.length() > 80 ) {
			param =  param.substring(0, 80)  ;
		}
		// A null param is appended as the text "null" by string concatenation.
		ctx.service( ctx.service() + "?" + param );
		
		Object  obj  = method(point.args[0], "getSearcher");
		ctx.profile("SolrIndexSearcher", "name=" + method(obj, "getName") +  ", path=" + method(obj, "getPath") );
		
		obj  = method(point.args[0], "getCore");
		ctx.profile("SolrCore", "name=" + method(obj, "getName")
				+ ", config=" + method(obj, "getConfigResource")
				+ ", dataDir=" + method(obj, "getDataDir")
				+ ", indexDir=" + method(obj, "getIndexDir")
		);
		
		// LoginId
		String loginIdPrefix = point.class1 + "." + point.method;
		// Records the login only when there are at least three arguments with a String at index 2.
		if (point.args.length > 2 && point.args[2] instanceof String) {
			String loginId = (String)point.args[2];
			ctx.profile(loginIdPrefix + " " +loginId, new Date().toString());
			ctx.login(loginId);
		}
		
		// Any throwable from the service-name parsing is swallowed, so the rest of the hook still
		// runs.
		try {
			TraceContext localContext = TraceContextManager.getLocalContext();
			if (localContext != null) {
				Object[] currentArgs = point.args;
				if (args != null && currentArgs.length > 0 && point.args[0] instanceof String ) {
				    String request_contents = (String) point.args[0];
					if (request_contents != null && request_contents.length() > 0) {
						String serviceNm = "";
						boolean over = false;
						// Takes the name of the last closing tag: for "<a>..</GetUser>" the last
						// "</" and the last ">" bracket "GetUser". A "</" at index 0 is not
						// accepted.
						int _first_leng =   request_contents.lastIndexOf("</");
						int _last_length =   request_contents.lastIndexOf(">");
						if (_first_leng > 0 && _last_length > _first_leng) {
							serviceNm = request_contents.substring(_first_leng+2, _last_length);
							// 감싼 OverrideInput 이면 EMBEDDED_TRANSACTION 앞 태그명을 서비스명으로 사용
							if ("OverrideInput".equals(serviceNm)) {
								// For "...</Inner></EMBEDDED_TRANSACTION></OverrideInput>" the
								// closing tag just before EMBEDDED_TRANSACTION gives "Inner"; if
								// that search fails, over stays false and "OverrideInput" itself
								// is stored.
								int tx_ind =   request_contents.lastIndexOf("</EMBEDDED_TRANSACTION>");
								if (tx_ind> 0) {
									int sf_ind =   request_contents.lastIndexOf("</", tx_ind-1);
									int lts_ind =   request_contents.lastIndexOf(">", tx_ind);

									
									
									if (sf_ind> 0 && lts_ind > sf_ind) {
										
										serviceNm = request_contents.substring(sf_ind+2, lts_ind);
										localContext.service_hash = HashUtil.hash(serviceNm);
										localContext.service_name= serviceNm;
										over = true;
																				 
									}
									
									
								}
								
							}
							if (!over) {
								localContext.service_hash = HashUtil.hash(serviceNm);
								localContext.service_name= serviceNm;
							 
							}
						}
					}
				}
			}	    	
		} catch (Throwable t) {
			
		}	
		
		// Skipped when ctx.inner() is null.
		if (ctx != null && ctx.inner() != null && "setTransactionId".equals(point.method) && args[0] != null) {
			// Here mtid comes from HashUtil.hash, not hash64 as in the lookup above.
			String gtid = args[0].toString();
			if (gtid != null ) {
		    	ctx.inner().custid = gtid;
		    	ctx.inner().mtid_build_checked = true;
	    		// mtid 해시값 기록함
	    		ctx.inner().mtid = HashUtil.hash( gtid );
			}
		}
		
		Logger.println("TraceHelperStart.x"  );  
		try 
		{
			Object[] args1 = point.args;
			    
			if ( args1 != null &&   args1.length > 0  ) { 
			    			 
				   // With more than three arguments the method returns after this branch whether
				   // or not either argument is a byte array; when args[0] and args[1] are both
				   // byte arrays only args[1] is logged. Each return skips the closing log line.
				   if ( args1.length > 3 ) {
					   Object argsx_0 =   args[0];
					   Object argsx_1 =   args[1];
					   
					   if (argsx_0 instanceof byte[] && argsx_1 instanceof byte[] ) {
						   byte[] bRequest = (byte[]) argsx_1; 
						 
						   // Decoded with the platform default charset.
						   String bRequestStr = new String(bRequest);
						   Logger.println("111 bRequestStr="  + bRequestStr);   
						   return ; 
					   }
					   
					   if (argsx_0 instanceof byte[] ) {
						   byte[] bRequest = (byte[]) argsx_0; 
						 
						   String bRequestStr = new String(bRequest);
						   Logger.println("222 bRequestStr="  + bRequestStr);   
					   }
					   return ; 
				   }
				   
				   Object argsx_0 =   args1[0];
				   if (argsx_0 instanceof byte[] ) {
					   byte[] bRequest = (byte[]) argsx_0; 
					 
					   String bRequestStr = new String(bRequest);
					   Logger.println("222 bRequestStr="  + bRequestStr);   
					   return ; 
				   }
			  }  
		 } catch (Throwable t) {
			 Logger.println("111 TraceHelperStart=" + t.getMessage());  
		 }  
		
		Logger.println("TraceHelperStart.x" + "========================\n\n" );  
	
	 	
	}
}
