/*
 * Builds the shell prompt from the session state held in the shared ShellContext. It reads that
 * state again each time the prompt is requested, so the prompt follows the latest login, project
 * and dump.
 */
package com.taltara.tools.cli.shell;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.shell.plugin.support.DefaultPromptProvider;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PromptProvider extends DefaultPromptProvider {

    private ShellContext context;

    /**
     * The context is injected once through the constructor and read on every prompt.
     */
    @Autowired
    public PromptProvider(ShellContext context) {
        this.context = context;
    }

    @Override
    public String getPrompt() {
        StringBuilder prompt = new StringBuilder();
        if (context.getLoggedUser() != null && context.getConnectedServer() != null) {
            prompt.append(context.getLoggedUsername());
            prompt.append("@");
            prompt.append(context.getConnectedServerRelativeUrl());
            // The project and dump segments are checked separately, so a dump segment can appear
            // without a project segment.
            if (context.getCurrentProject() != null) {
                prompt.append("/project:");
                prompt.append(context.getCurrentProject());
            }
            if (context.getCurrentDump() != null) {
                prompt.append("/dump:");
                prompt.append(context.getCurrentDump());
            }
            prompt.append("$ ");
        } else {
            return "TaltaRa$ ";
        }
        return prompt.toString();
    }

    @Override
    public String getProviderName() {
        return "TaltaRa";
    }
}
