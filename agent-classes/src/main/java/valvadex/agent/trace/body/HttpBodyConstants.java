package valvadex.agent.trace.body;

/**
 * HTTP body 수집용 attribute key 및 상수.
 */
public class HttpBodyConstants {

	/** request body wrapping 완료 표시 attribute. */
	public static final String ATTR_REQ_WRAPPED = "valvadex.req.body.wrapped";

	/** LogSink http_data_type tag 값 */
	public static final String TYPE_REQUEST_HEADERS = "request.headers";
	public static final String TYPE_REQUEST_BODY = "request.body";
	public static final String TYPE_RESPONSE_HEADERS = "response.headers";
	public static final String TYPE_RESPONSE_BODY = "response.body";

	/** transaction step name */
	public static final String STEP_REQUEST_BODY = "HTTP Request Body";
	public static final String STEP_RESPONSE_BODY = "HTTP Response Body";
	public static final String STEP_RESPONSE_HEADERS = "HTTP-RESPONSE-HEADERS";

}
