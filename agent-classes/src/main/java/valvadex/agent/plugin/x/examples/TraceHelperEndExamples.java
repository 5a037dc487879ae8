/*
 * Runs after a traced method returns and uses its return value to enrich the trace context. It
 * times the call against the start stamp that TraceHelperStartExamples stores under class.method
 * plus "st", and profiles that gap. By method name, it rewrites service and login for "run"
 * results that name a Job, rebuilds plus-separated service names from getTranId and getItrfId
 * results, chains next-gtid values, and saves guid, userId and remoteIp as extra fields. Along the
 * way it logs the return value, decoding byte arrays to text.
 */
package valvadex.agent.plugin.x.examples;

import java.util.Date;

import valvadex.agent.Logger;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.trace.HookReturn;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;

public class TraceHelperEndExamples extends TraceHelperEnd {
	@Override
	public void process(WrContext ctx, HookReturn point) {
		// 샘플 코드(start)
		Object returnValue = point.getReturn();
		  
		// A non-null return value becomes custid and its hash64 value becomes mtid, with
		// mtid_build_checked set alongside.
		if ( returnValue != null && ctx.inner() != null) {
			ctx.inner().mtid_build_checked = true;
			ctx.inner().mtid = HashUtil.hash64(returnValue.toString());
		    ctx.inner().custid = returnValue.toString();
			println("custid: " + ctx.inner().custid) ;
		}
		 
	
		// 샘플 코드(end)
		
		Logger.println("TraceHelperEnd.x"  );   


	    
		// Only this logging block is guarded; a throwable here is printed with its message and the
		// hook carries on below.
		try 
		{
			
			Object returnValue256 = point.getReturn();
			Logger.println("bResponseByte="  + returnValue256 );   
			if ( returnValue256 != null && returnValue256 instanceof byte[]  ){
				 byte[] returnByte = (byte[]) returnValue256;
				 // Decodes with the platform default charset.
				 String bResponse = new String(returnByte);
				 
				 Logger.println("bResponse="  + bResponse);
				 
			}
			
			
			Logger.println("$ctx.inner()="  + ctx.inner() );
	    	if ( ctx.inner() !=null)
	    	{
	    	}
	    	 
		}
		 catch (Throwable t) {
			 println("TraceHelperEnd " + t.getMessage());
		 }
		
		Logger.println("TraceHelperEnd.x========================" +  "\n\n" );   
			
		    String prefix = point.class1 + "." + point.method;
			// Reads the start time the start hook stored under the same prefix plus "st" and
			// reports the milliseconds elapsed since then; a missing attribute yields a gap of 0.
			long gap = ctx.getAttribute(prefix + "st") == null ? 0
					: System.currentTimeMillis() - Long.valueOf(ctx.getAttribute(prefix + "st"));
			 
			StringBuilder sb = new StringBuilder();
			sb.append(new Date().toString() + " (Gap: " + gap + " milliseconds)");		  
			ctx.profile(prefix + " End", sb.toString());
			
			System.out.println("TraceHelperEnd.x" + "\n\n" ); 
			
			
			if (ctx.inner() != null && "run".equals(point.method)) {
				
				String text = point.return1.toString();
				if (text != null) {
					
					log("text : " + text);
					
					String startStr = "Job=[";
					int startIndex = text.indexOf(startStr);
					
					log("startIndex : " + startIndex);
					
					if (startIndex != -1) {
						String substring = text.substring(startIndex);
						
						log("substring : " + substring);
						
						int endIndex = substring.indexOf("]");
						log("endIndex : " + endIndex);
						if (endIndex != -1) {
							
							log("substring : " + substring.indexOf(Integer.valueOf(5), Integer.valueOf(endIndex)));
							
							// Example: a result containing "Job=[daily]" gives substring
							// "Job=[daily]...", endIndex 10, and substring(5, 10) skips the
							// five-character "Job=[" to yield "daily", so service becomes
							// "JobLauncher/daily" and login "daily".
							text = substring.substring(5, endIndex);
							
							log("text : " + text);
							
							log("service : " + ctx.service());
							ctx.service(new StringBuilder("JobLauncher").append("/").append(text).toString());
							log("service : " + ctx.service());
							
							log("login : " + ctx.login());
							ctx.login(text);
							log("login : " + ctx.login());
						}
					}
				}
				
			}
			
			 

			Object returnValue1 = point.return1;
			// Applies only to String results while ctx.ok() holds, and only when the result
			// differs from the inner service_name.
			if (returnValue1 instanceof String && ctx.ok()) {

				if (!returnValue1.equals(ctx.inner().service_name)) {
					String service1 = ctx.service();

					String moduleName = service1;
					String methodName = null;
					String argType    = null;

					// Splits the current service at up to two '+' signs into module, method and
					// arg type; with no '+' the whole service is the module.
					int plusIndex1 = service1.indexOf('+');
					int plusIndex2 = service1.indexOf('+', plusIndex1 + 1);

					if (plusIndex1 != -1 && plusIndex2 != -1) {
						moduleName = service1.substring(0, plusIndex1);
						methodName = service1.substring(plusIndex1 + 1, plusIndex2);
						argType    = service1.substring(plusIndex2 + 1);
					} else if (plusIndex1 != -1) {
						moduleName = service1.substring(0, plusIndex1);
						String suffix = service1.substring(plusIndex1 + 1);
						if (point.getMethodName().equals("getTranId")) {
							methodName = returnValue1.toString();
							argType    = suffix;
						} else if (point.getMethodName().equals("getItrfId")) {
							argType    = returnValue1.toString();
							methodName = suffix;
						}
					}

					// The result then overrides the matching part. Example: service "mod+m+a" with
					// getTranId returning "T1" yields "mod+T1+a"; service "mod+x" with getItrfId
					// returning "I" yields "mod+x+I".
					if (point.getMethodName().equals("getTranId")) {
						methodName = returnValue1.toString();
					} else if (point.getMethodName().equals("getItrfId")) {
						argType = returnValue1.toString();
					}

					// Null or empty parts are not appended, so no doubled or trailing '+' appears.
					StringBuilder sb2 = new StringBuilder(moduleName);
					if (methodName != null && !methodName.isEmpty()) {
						sb2.append("+").append(methodName);
					}
					if (argType != null && !argType.isEmpty()) {
						sb2.append("+").append(argType);
					}

					ctx.service(sb2.toString());
				}
			}
			
			// -------------------------------
 		 
			Logger.println("TraceHelperEnd.x $ctx=" + ctx + " $point=" + point);
			
			if (ctx != null && ctx.inner() != null) {
				Logger.println("$ctx.ok()=" + ctx.ok());
				if (point != null && point.return1 != null) {
					Logger.println("$point.this1=" + point.this1);
					Logger.println("$point.class1=" + point.class1);
					Logger.println("$point.desc=" + point.desc);
					Logger.println("$point.method=" + point.method);
					Logger.println("$point.return1=" + point.return1);
					 
					// Chains each non-null result onto next-gtid with '+': an existing "a" plus
					// result "b" becomes "a+b"; with no existing value the result starts the
					// chain.
					Value v = ctx.inner().getExtraField("next-gtid");
					if ( v != null) {
					 Logger.println("has next-gtid");
					 String orgGtid = v.toString();
					 String nextGtid = orgGtid + "+" + point.return1;
					 
					 Logger.println("nextGtid=" + nextGtid);
					 ctx.setExtraField("next-gtid", nextGtid);
					} else {
						Logger.println("no  next-gtid");
						Logger.println("nextGtid=" + point.return1.toString());
						ctx.setExtraField("next-gtid", point.return1.toString());
					}
					
			
				}
			}
			
			Logger.println("------------------------------------------------\n\n");
			
			// -------------------------------
			Logger.println("TraceHelperEnd.x $ctx=" + ctx + " $point=" + point);
			
			if (ctx != null && ctx.inner() != null) {
				Logger.println("$ctx.ok()=" + ctx.ok());
				if (point != null && point.return1 != null && point.method != null) {

					// generateGuid also supplies a login of "guid=" plus the result, but only when
					// no login is set yet.
					if("generateGuid".equals(point.method))
					{	
						ctx.setExtraField("guid",  point.return1.toString() );
						String loginId =   ctx.login();
						if (loginId == null) {
							ctx.login("guid=" +   point.return1.toString() );
						}
					}
					else if("getUserId".equals(point.method))
					{
						
						ctx.setExtraField("userId",  point.return1.toString() );
					 
					}
					else if("getRemoteIp".equals(point.method))
					{
						
						ctx.setExtraField("remoteIp",  point.return1.toString() );
					 
					}
				 
				}
			}
			
			Logger.println("------------------------------------------------\n\n");
			
			
	}
}
