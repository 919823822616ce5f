package com.ericsson.watchpoint.cms.mediaroom.actions;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.tandbergtv.workflow.core.WorkflowProcess;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * Example start that does the engine's part: runs a jPDL process definition
 * with a job priority, process variables and the resource allocated to it.
 * 
 * Usage: RunProcess definition.xml priority allocatedResource [name=value ...]
 */
public class RunProcess {

	/**
	 * Runs the process to its end and returns its variables.
	 */
	public static Map run(ProcessDefinition definition, Integer priority,
			Map variables, String allocatedResource) {
		WorkflowProcess process = new WorkflowProcess(definition, priority);
		process.getContextInstance().addVariables(variables);
		process.getContextInstance().setTransientVariable(
				"_allocated_resource_" + process.getRootToken().getId(),
				allocatedResource);
		while (!process.hasEnded()) {
			process.signal();
		}
		return process.getContextInstance().getVariables();
	}

	public static void main(String[] args) throws Exception {
		Map variables = new HashMap();
		for (int i = 3; i < args.length; i++) {
			String[] nameValue = args[i].split("=", 2);
			variables.put(nameValue[0], nameValue[1]);
		}
		ProcessDefinition definition;
		try (Reader reader = new FileReader(args[0])) {
			definition = ProcessDefinition.parseXmlReader(reader);
		}
		System.out.println(run(definition, Integer.valueOf(args[1]), variables, args[2]));
	}
}
