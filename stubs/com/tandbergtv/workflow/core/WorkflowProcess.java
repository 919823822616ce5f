package com.tandbergtv.workflow.core;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Stand-in for the workflow engine's process, which no registry serves: a jBPM
 * process instance that carries the job priority given by whoever creates it.
 */
public class WorkflowProcess extends ProcessInstance {

	private static final long serialVersionUID = 4391780215360185172L;

	private final Integer priority;

	public WorkflowProcess(ProcessDefinition processDefinition, Integer priority) {
		super(processDefinition);
		this.priority = priority;
	}

	/**
	 * @return the job priority
	 */
	public Integer getPriority() {
		return priority;
	}
}
