/*
 * Seeds workflow variables for the current token before later steps run. It saves the process
 * priority as a string once, copies any transient allocated resource into resource, then mirrors
 * resource into a token-specific host variable.
 */
package com.ericsson.watchpoint.cms.mediaroom.actions;

import com.tandbergtv.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action class to initialize context.
 * 
 */
public class InitializeContextAction implements ActionHandler {

	private static final long serialVersionUID = -5762408647829112507L;

	private static final String OLD_JOB_PRIORITY = "oldJobPriority";

	private static final String RESOURCE = "resource";

	private Logger logger = Logger.getLogger(InitializeContextAction.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(ExecutionContext context) throws Exception {

		String oldJobPriority = (String) context.getVariable(OLD_JOB_PRIORITY);

		// Only filled when missing or blank, so a saved priority survives repeated runs.
		if (oldJobPriority == null || oldJobPriority.trim().equals("")) {
			WorkflowProcess process = (WorkflowProcess) context.getToken()
					.getProcessInstance();
			context.setVariable(OLD_JOB_PRIORITY, process.getPriority()
					.toString());
		}

		// The name is keyed by token id, e.g. token 42 reads "_allocated_resource_42".
		String systemAllocatedResourceVariable = "_allocated_resource_"
				+ context.getToken().getId();

		String systemAllocatedResource = (String) context.getProcessInstance()
				.getContextInstance()
				.getTransientVariable(systemAllocatedResourceVariable);

		logger.debug("Allocated resource for work order ["
				+ context.getToken().getId() + "] = "
				+ systemAllocatedResource);

		// A missing or blank allocation leaves any existing resource value unchanged.
		if ((systemAllocatedResource != null)
				&& !systemAllocatedResource.trim().equals("")) {
			context.setVariable(RESOURCE, systemAllocatedResource);
		}

		String resourceHostVariable = "_resource_host_"
				+ context.getToken().getId();
		// Runs after the resource update, so it copies the new allocation if there was one,
		// otherwise the earlier value, which may be null.
		context.setVariable(resourceHostVariable,
				context.getVariable(RESOURCE));
	}
}
