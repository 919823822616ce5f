/*
 * Runs the mediaroom actions through RunProcess, wrapping each in a minimal jPDL definition. A
 * start state's only transition to the end state carries the given action XML, so one signal fires
 * the action and ends the process, and the final variables are checked. Priority 7 is used in
 * every run.
 */
package com.ericsson.watchpoint.cms.mediaroom.actions;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jbpm.graph.def.ProcessDefinition;
import org.junit.Test;

public class ActionsTest {

	private static Map run(String actions, Integer priority, Map variables, String allocatedResource) {
		return RunProcess.run(ProcessDefinition.parseXmlString("<process-definition><start-state name='start'>"
				+ "<transition to='end'>" + actions + "</transition></start-state><end-state name='end'/></process-definition>"),
				priority, variables, allocatedResource);
	}

	private static Map initialize(Map variables, String allocatedResource) {
		return run("<action class='" + InitializeContextAction.class.getName() + "'/>", 7, variables, allocatedResource);
	}

	private static Map addElemToList(Map variables) {
		// The nested elements configure the action to take the value of variable "title" and add
		// it to the list variable "titles".
		return run("<action class='" + AddElemToList.class.getName() + "'><elem>title</elem><list>titles</list></action>",
				7, variables, null);
	}

	@Test
	public void initializeContextSavesPriorityAndAllocatedResource() {
		Map result = initialize(new HashMap(), "encoder-1");
		// The priority is stored as the string "7", and the resource is also copied under a key
		// suffixed with 0, the root token id of the process.
		assertEquals("7", result.get("oldJobPriority"));
		assertEquals("encoder-1", result.get("resource"));
		assertEquals("encoder-1", result.get("_resource_host_0"));

		Map variables = new HashMap();
		// A blank existing priority counts as absent and is replaced by the run's priority.
		variables.put("oldJobPriority", " ");
		assertEquals("7", initialize(variables, null).get("oldJobPriority"));

		variables.put("oldJobPriority", "3");
		variables.put("resource", "encoder-2");
		// A blank or null allocated resource leaves an existing "resource" in place and copies it
		// to the host key.
		result = initialize(variables, " ");
		assertEquals("3", result.get("oldJobPriority"));
		assertEquals("encoder-2", result.get("resource"));
		assertEquals("encoder-2", result.get("_resource_host_0"));
		assertEquals("encoder-2", initialize(variables, null).get("resource"));
	}

	@Test
	public void addElemToListAppendsOrStartsTheList() {
		Map variables = new HashMap();
		variables.put("title", "News");
		assertEquals(Arrays.asList("News"), addElemToList(variables).get("titles"));

		variables.put("titles", new ArrayList(Arrays.asList("Sport", "News")));
		// The element is appended even when the list already holds an equal value.
		assertEquals(Arrays.asList("Sport", "News", "News"), addElemToList(variables).get("titles"));

		try {
			addElemToList(new HashMap());
			fail();
		} catch (Exception e) {
			// With no "title" variable the action fails; its message is checked on the cause of
			// the exception that reaches the test.
			assertEquals("Encount NULL POINT in the elem parameter!", e.getCause().getMessage());
		}
	}
}
