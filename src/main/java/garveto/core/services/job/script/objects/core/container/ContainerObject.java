package garveto.core.services.job.script.objects.core.container;

import garveto.core.services.job.script.ScriptObject;

/**
 * A job's container. Containers need an engine that this build does not have, so only the member
 * that HttpServerObject calls is here.
 */
public abstract class ContainerObject extends ScriptObject {

    /**
     * The web address that HTTP requests for the container's hosts are proxied to.
     */
    public abstract String webAddress();
}
