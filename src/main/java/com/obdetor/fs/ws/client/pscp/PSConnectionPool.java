/*
 * Hands out PSConnection objects from a pool capped at the configured maximum size, keeping them
 * in two lists: idle (returned and reusable) and assigned (currently in use). getPSConnection
 * checks the config, reuses an unexpired idle connection (optionally probing it with
 * fetchSessionId) or creates a new one against the last URL that worked. releasePSConnection moves
 * a connection back to idle, unless it has expired or the pool has been terminated. terminate
 * marks the pool closed and shuts down idle connections, and canDestroy turns true once every
 * assigned connection has been released. Changes to both lists happen inside blocks synchronized
 * on lockObject.
 */
package com.obdetor.fs.ws.client.pscp;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSExceptionCodes;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;
import com.obdetor.fs.ws.client.pscp.exception.PSCPNoMoreConnectionException;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implementing WSExceptionCodes lets the class use its constants, such as CONFIG_NULL, without
 * qualification.
 */
public class PSConnectionPool implements WSExceptionCodes
{
    /**
     * Decimal string taken from idCounter; it prefixes every log line and is passed to each
     * PSConnection this pool creates.
     */
    private String id = "";


    //Counter to track next Id for the newly initialized PSConnectionPool.
    //It will be a continuous series of numbers for the PSConnectionPool object(s)
    //created within the same VM.
    private static int idCounter = 0;

    private Config config = null;

    /**
     * Cached URL for new connections; when it is null or blank, getLastAccessibleURL falls back to
     * the first configured URL.
     */
    private String lastAccessibleURL = null;

    /**
     * Connections released and available for reuse; they count toward the pool size just as
     * assigned ones do.
     */
    private List idleConnections = null;

    /**
     * Connections currently handed out; releasePSConnection ignores any connection not found here.
     */
    private List assignedConnections = null;

    /**
     * Set by terminate and never cleared in this class; once true, getPSConnection throws and
     * released connections are terminated.
     */
    private boolean terminated = false;

    /**
     * Monitor that guards changes to idleConnections and assignedConnections.
     */
    private String lockObject = "lock";

    public static final String INDENT = "  ";


    private int nextId()
    {
        // Post-increment, so the first pool gets "0", the next "1", and so on.
        return idCounter++;
    }

    /**
     * Private, so instances come only from newInstance; config is checked later by
     * validateInitialize, not here.
     */
    private PSConnectionPool(Config config)
    {
        this.id = nextId() +"";
        this.config = config;
        this.idleConnections = new Vector();
        this.assignedConnections = new Vector();
    }

    public String getLastAccessibleURL() throws PSCPException
    {
        if( WSClientUtil.isNullOrBlank(this.lastAccessibleURL))
        {
            ServerDetails serverDetails = this.config.getServerDetails();
            if(serverDetails == null)
            {
                throw new PSCPException(-600078, new Object[0]);
            }

            List urls = serverDetails.getURLs();
            if(urls == null || urls.isEmpty())
            {
                throw new PSCPException(-600079, new Object[0]);
            }

            // With configured URLs [a, b] and nothing cached, this caches and returns a.
            this.lastAccessibleURL = (String) this.config.getServerDetails().getURLs().get(0); 
        }
        return lastAccessibleURL;
    }

    public void setLastAccessibleURL(String url)
    {
        this.lastAccessibleURL = url;
    }

    private boolean isTerminated()
    {
        return this.terminated;
    }

    private void ensurePoolNotFull() throws PSCPNoMoreConnectionException, PSCPException
    {
        if (isPoolFull())
        {

            WSClientLibrary.logInternalDebug(getId() +"::" + "The Connection Pool is Full.It has initialized the Maximum Connection configured.");

            throw new PSCPNoMoreConnectionException(-600052);
        }
    }

    private PSConnection createConnection() throws  PSCPNoMoreConnectionException, PSCPException
    {
        PSConnection psConnection = null;

        // Cheap early check so no connection is built when the pool is already full;
        // PSConnection.getInstance then runs outside the lock.
        ensurePoolNotFull();

        String url = getLastAccessibleURL();
        WSClientLibrary.logInternalDebug(getId() +"::" + "Trying to create a new Connection with URL : " + url);

        psConnection = PSConnection.getInstance(getId(), this.config, url);
        synchronized(lockObject)
        {
            try
            {
                // Checked again under the lock because another thread may have filled the pool
                // while this connection was being built. Example: max 2 with 1 assigned; two
                // threads pass the first check, and the second to get here finds 2 and terminates
                // its new instance.
                ensurePoolNotFull();
                addAssignedConnection(psConnection);
            }
            catch(PSCPException psc)
            {
                WSClientLibrary.logInternalError(getId() + ":: The pool is full. Terminating the newly created instance :: " + psConnection.getId(), psc);

                try
                {
                    psConnection.terminate();
                }
                catch(PSCPException pscp)
                {
                    WSClientLibrary.logInternalError(getId() + ":: Error while terminating the newly created instance :: " + psConnection.getId(), pscp);
                }

                throw psc;
            }
        }

        WSClientLibrary.logInternalDebug(getId() +"::" + "Successfully initialized Connection with URL : " +  psConnection.getURL());

        // Records the URL the new connection reports, so the next creation starts from it.
        setLastAccessibleURL(psConnection.getURL());

        return psConnection;
    }

    /**
     * Removes idle entries from the front until it finds an unexpired one, which it moves to the
     * assigned list. Expired entries are removed from the idle list and discarded. Returns null if
     * the list was empty or every entry had expired; droppedExpired only chooses which message is
     * logged.
     */
    private PSConnection takeIdleConnection()
    {
        synchronized(lockObject)
        {
            boolean droppedExpired = false;
            PSConnection psConnection = null;
            Iterator it = this.idleConnections.iterator();
            while (it.hasNext())
            {
                psConnection = (PSConnection) it.next();
                it.remove();
                if (!psConnection.isExpired())
                {
                    WSClientLibrary.logInternalDebug(getId() +"::" + "Active Pooled Connection found.Adding it to Assigned list.");
                    addAssignedConnection(psConnection);
                    break;
                }
                else
                {
                    droppedExpired = true;
                    // Cleared so that a loop ending on an expired entry returns null instead of
                    // that entry.
                    psConnection = null;
                }
            }
            if(psConnection == null)
            {
                if(droppedExpired == true)
                {
                    WSClientLibrary.logInternalInfo(getId() +"::" + "All the connections expired and removed from the pool.");
                }
                else
                {
                    WSClientLibrary.logInternalInfo(getId() +"::" + "No active connections avaiable.");
                }
            }
            return psConnection;
        }
    }

    private void addAssignedConnection(PSConnection psConnection)
    {
        this.assignedConnections.add(psConnection);
    }

    private void addIdleConnection(PSConnection psConnection)
    {
        this.idleConnections.add(psConnection);
    }

    private boolean removeAssignedConnection(PSConnection psConnection)
    {
        return this.assignedConnections.remove(psConnection);
    }

    private boolean isPoolFull()
    {
        // Full when idle plus assigned reaches the maximum. For example, max 5 with 2 idle and 3
        // assigned is full, so createConnection refuses even though idle connections exist.
        return this.config.getConnectionPoolConfig().getMaxPoolSize() <= (this.idleConnections.size() + this.assignedConnections.size());
    }


    public static PSConnectionPool newInstance(Config config)
    {
        return new PSConnectionPool(config);
    }

    /**
     * Runs at the start of every getPSConnection: requires config, a pool config, a positive max
     * size and a default session expiry of at least 60. It then resolves the URL, so missing
     * server details or an empty URL list fail here.
     */
    public void validateInitialize() throws PSCPException
    {
        if(this.config == null)
        {
            WSClientLibrary.logInternalDebug(getId() +"::" + "Configuration is null");
            throw new PSCPException(CONFIG_NULL, new Object[0], null);
        }

        ConnectionPoolConfig connectionPoolConfig = config.getConnectionPoolConfig();
        if(connectionPoolConfig == null)
        {
            throw new PSCPException(-600076, new Object[0]);

        }

        if(connectionPoolConfig.getMaxPoolSize() <= 0)
        {
            throw new PSCPException(-600077, new Object[0]);

        }

        if(60 > connectionPoolConfig.getDefaultSessionExpiry())
        {
            throw new PSCPException(-600080, new Object[0]);
        }

        getLastAccessibleURL();
    }

    public PSConnection getPSConnection(boolean validate) throws  PSCPNoMoreConnectionException, PSCPException
    {
        validateInitialize();
        if (isTerminated())
        {
            WSClientLibrary.logInternalDebug(getId() +"::" + "Conenction Pool is terminated.");
            throw new PSCPException(-600053);
        }

        PSConnection psConnection = null;
        // takeIdleConnection has already moved each connection returned here into the assigned
        // list.
        while ((psConnection = takeIdleConnection()) != null)
        {
            WSClientLibrary.logInternalDebug(getId() +"::" + "Pooled Connection found.");
            if(!validate)
            {
                WSClientLibrary.logInternalDebug(getId() +"::" + "Validate is false. Skipping the validation.");
                break;
            }

            if(validate)
            {
                WSClientLibrary.logInternalDebug(getId() +"::" + "Trying to validate the connection by calling ping on it.");
                try
                {
                    // The session fetch serves as a liveness probe; a connection that throws is
                    // terminated and the loop tries the next idle entry.
                    psConnection.fetchSessionId();
                    break;
                }
                catch(PSCPException psc)
                {
                    try
                    {
                        psConnection.terminate();
                    }
                    catch(PSCPException pscpE)
                    {
                        WSClientLibrary.logInternalError(getId() + ":: Error wile terminating connection : " + pscpE.getMessage(), pscpE);
                    }
                    // Releasing removes the failed connection from the assigned list so it no
                    // longer counts toward the pool size.
                    releasePSConnection(psConnection);
                }
            }

        }

        // Reached when no idle connection survived, so a new one is created, subject to the size
        // limit.
        if(psConnection == null)
        {
            WSClientLibrary.logInternalDebug(getId() +"::" + "No Pooled Connection found. Trying to get a new connection.");
            psConnection = createConnection();
        }

        if(psConnection == null)
        {
            WSClientLibrary.logInternalDebug(getId() +"::" + "Could not Initialize PS Connection.Connection failed with all the configured URLs for Connection Pool.");
            throw new PSCPException(-600054);
        }

        WSClientLibrary.logInternalDebug(getId() +"::" + "Returning the Connection to Client.");
        return psConnection;
    }

    /**
     * Releases PSConnection back to the pool after use. PSConnection should not be used once it has been reseleased.
     *
     * @param psConnection connection to release
     */
    public void releasePSConnection(PSConnection psConnection)
    {
        String method = this.getClass().getName() + "::" + getId() + ":: releasePSConnection ";
        synchronized(lockObject)
        {
            // Releasing null does nothing.
            if(psConnection != null)
            {

                WSClientLibrary.logInternalInfo(method+"STARTS ");
                // A connection not currently assigned (never pooled, or already released) is
                // ignored, so releasing it twice has no further effect.
                if(!removeAssignedConnection(psConnection))
                {
                    return;
                }

                // After the pool is terminated, released connections are shut down instead of
                // returning to idle; this is how connections still assigned at termination get
                // closed.
                if (isTerminated())
                {
                    try
                    {
                        WSClientLibrary.logInternalDebug("Pool is terminated. Trying to terminate Connection. ");
                        psConnection.terminate();
                        WSClientLibrary.logInternalDebug("Connection is Terminated. ");
                    }
                    catch(PSCPException pscp)
                    {
                        WSClientLibrary.logInternalError(getId() + ":: Error wile terminating connection : " + pscp.getMessage(), pscp);
                    }
                    return;
                }

                // Expired connections end up removed from the assigned list but are not added back
                // to idle.
                if(!psConnection.isExpired())
                {
                    WSClientLibrary.logInternalDebug("Conection is not Expired.Adding to Available list. ");
                    addIdleConnection(psConnection);
                    return;
                }
                WSClientLibrary.logInternalInfo(method+"ENDS ");
            }
        }
    }

    public void terminate() throws PSCPException
    {
        // Set before the idle list is drained; connections still assigned are closed later, when
        // they are released.
        this.terminated = true;

        synchronized(lockObject)
        {
            Iterator it = this.idleConnections.iterator();
            while(it.hasNext())
            {
                PSConnection psConnection = (PSConnection) it.next();
                it.remove();
                if(psConnection != null)
                {
                    try
                    {
                        // A failure here is logged and the loop continues, so one bad connection
                        // does not stop the others from being terminated.
                        psConnection.terminate();
                    }
                    catch(PSCPException e)
                    {
                        WSClientLibrary.logInternalError(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * True only when the pool is terminated and every handed-out connection has come back through
     * releasePSConnection.
     */
    public boolean canDestroy()
    {
        if(isTerminated())
        {
            if(this.assignedConnections.isEmpty())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }


    /**
     * Logs one XML-style summary line at info level; the indent is appended before each element
     * with no line breaks.
     */
    public void status()
    {
        synchronized(lockObject)
        {
            StringBuffer indent = new StringBuffer();
            StringBuffer buffer = new StringBuffer();

            buffer.append("<connection-pool>");
            indent.append(INDENT);
            buffer.append(indent);
            buffer.append("<id>" + getId() + "</id>");
            buffer.append(indent);
            String currentURL = "";
            try
            {
                // May cache the first configured URL as a side effect; if it fails, current-url is
                // logged empty.
                currentURL = getLastAccessibleURL();
            }
            catch(PSCPException e)
            {
                //Nothing to be done. The status call does not fail.
            }
            buffer.append("<current-url>" + currentURL + "</current-url>");
            buffer.append(indent);
            buffer.append("<terminated>" + this.isTerminated()+ "</terminated>");
            buffer.append(indent);
            buffer.append("<can-destroy>" + this.canDestroy()+ "</can-destroy>");
            buffer.append(indent);
            buffer.append("<idle-count>" + this.idleConnections.size()+ "</idle-count>");
            buffer.append(indent);
            buffer.append("<assigned-count>" + this.assignedConnections.size()+ "</assigned-count>");
            buffer.append("</connection-pool>");
            WSClientLibrary.logInternalInfo(buffer.toString());
        }
    }

    public String getId()
    {
        return id;
    }

    /**
     * True only for connections currently assigned; idle or released ones return false.
     */
    public boolean isPooledConnection(PSConnection psConnection)
    {
        if(this.assignedConnections.contains(psConnection))
        {
            return true;
        }
        return false;
    }

}
