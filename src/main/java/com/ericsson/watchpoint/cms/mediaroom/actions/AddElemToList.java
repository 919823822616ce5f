package com.ericsson.watchpoint.cms.mediaroom.actions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action that appends the value of the elem variable to the list variable.
 */
public class AddElemToList implements ActionHandler {
	private static final long serialVersionUID = -2765345333857440510L;
	private static final Logger LOGGER = Logger
			.getLogger(AddElemToList.class);

	/**
	 * Names of process variables, not their values; both are filled through the setters.
	 */
	private String elem;
	private String list;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		// A missing element aborts the action, while a missing list just starts a new empty one.
		if (context.getVariable(elem) == null) {
			String errStr = "Encount NULL POINT in the elem parameter!";
			LOGGER.error(errStr);
			throw new Exception(errStr);
		} 
		
		
		String tempElem = (String)context.getVariable(elem);
		List tempList;
		if (context.getVariable(list) == null) {
			tempList = new ArrayList();
		} else {
			tempList = (List)context.getVariable(list);
		}
		// No duplicate check; an element already present is appended again.
		tempList.add(tempElem);
		LOGGER.info("tempElem: " + tempElem.toString() + ", tempList: " + tempList.toString());

		// Needed for a newly created list, which otherwise never reaches the context.
		context.setVariable(list, tempList);
	}

	/**
	 * @return the elem
	 */
	public String getElem() {
		return elem;
	}

	/**
	 * @param elem the elem to set
	 */
	public void setElem(String elem) {
		this.elem = elem;
	}

	/**
	 * @return the list
	 */
	public String getList() {
		return list;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(String list) {
		this.list = list;
	}
	
	public static void main(String[] args) throws Exception{
		AddElemToList testList = new AddElemToList();
		testList.setElem("string");
		System.out.println(testList.getElem());
	}
}
