package valvadex.v1;

/**
 * A periodic task run by TaskExecutor.
 */
public interface ITask {
	/**
	 * 주기적으로 호출된다.
	 * 
	 * @param result : 프레임워크에서 전달된 result 객체. 이 객체에 데이터를 증분하고, 프레임웍에 전달한다.
	 **/
	public void process(TaskResult result);
}
