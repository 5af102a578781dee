package Six.Sixp.Client;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

    /**
     * Class managing sessions and client logging.
     */
    public class Client
    {
        private Vector<Session> _sessions; 
        private IClientLogging _loghandler; 

        public Client()
        {
        	_sessions = new Vector<Session>(10);
        	_loghandler = null;
        }

        Vector<Session> GetSessions()
        {
            return _sessions;
        }

        /**
         * Allows register an object implementing IClientLogging interface to receive log messages.
         * @param clientLogging Client-provided object implementing IClientLogging interface
         */
        public void SetLogging(IClientLogging clientLogging)
        {
            this._loghandler = clientLogging;
        }

        /**
         * Getter for registered log handler object.
         */
        public IClientLogging GetLogHandler()
        {
            return _loghandler;
        }

        boolean GetIsDebugLoggingEnabled()
        {
            return _loghandler!=null && _loghandler.getIsDebugLoggingEnabled();
        }

        void Log(LogLevel level, String msgFormat, Object ...params)
        {
            try
            {
                if (_loghandler != null)
                    _loghandler.OnLogMessage(level, String.format(msgFormat, params));
            }
            catch (Exception ex)
            {
                System.out.println(msgFormat);
                System.out.println(getStackTrace(ex));
            }
        }

        void Log(LogLevel level, Exception ex, String msgFormat, Object ...params)
        {
            try
            {
                if (_loghandler != null)
                    _loghandler.OnLogMessage(level, String.format(msgFormat, params), ex);
            }
            catch (Exception e)
            {
                System.out.println(msgFormat);
                System.out.println(ex);
                System.out.println(getStackTrace(e));
            }
        }

        private Vector<SixpServerSettings> parseAddress(String address) throws SixpExceptionInvalidParameter
        {
        	 Vector<SixpServerSettings> ss = new Vector<SixpServerSettings>(10);

            String[] adresses = address.split(",");
            for (String a: adresses)
            {
                SixpServerSettings s = new SixpServerSettings(a);
                ss.add(s);
            }
            return ss;
        }

        /**
         * Creates session object. Optionally, connects to one of the provided Sixp servers.
         * @param address           address to connect, mandatory. One address may be in the following format:
         *                          &lt;scheme&gt;&lt;ip or name&gt;:&lt;port&gt;&lt;path&gt;|&lt;service&gt;
         *                          Scheme ("sixp://" or "sixps://" values
         *                          depending on whether encryption is necessary) can be omitted. The default is "sixp://".
         *                          IP address can be both IPV4 and IPV6.
         *                          Examples:
         *                          localhost:999
         *                          sixp://192.168.1.1:5
         *                          sixp://aaa.bbb.example:1001?myspecialpath|rtpro100
         *                          sixps://zzz.qqq.example:1000|sixserver100
         *                          Multiple URL-like addresses may be supplied delimited by comma.
         *                          The Service of the server that responds first will be used to compose request queue name, so multiple servers need to have identical service names.
         * @param eventHandler         client-provided handler for session events
         * @return                     new session object
         * @throws SixpExceptionInvalidParameter Address is null or empty or cannot be parsed
         * @throws SixpExceptionGeneral 
         */
        public ISession CreateSession(String address, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral
        {
            return CreateSession(address, ReconnectStrategy.ReconnectNoResubscribe, 0, null, eventHandler);
        }

        /**
         * Creates session object. Optionally, connects to one of the provided Sixp servers.
         * @param server                Server address, service name, port, url to connect
         * @param eventHandler         client-provided handler for session events
         * @return                     new session object
         * @throws SixpExceptionInvalidParameter Address is null or empty; Port is 0; Service name too long
         * @throws SixpExceptionGeneral 
         */
        public ISession CreateSession(SixpServerSettings server, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral
        {
            return CreateSession(server, ReconnectStrategy.ReconnectNoResubscribe, 0, null, eventHandler);
        }

        /**
         * Creates session object. Optionally, connects to one of the provided Sixp servers.
         * @param address           address to connect, mandatory. One address may be in the following format:
         *                          &lt;scheme&gt;&lt;ip or name&gt;:&lt;port&gt;&lt;path&gt;|&lt;service&gt;
         *                          Scheme ("sixp://" or "sixps://" values
         *                          depending on whether encryption is necessary) can be omitted. The default is "sixp://".
         *                          IP address can be both IPV4 and IPV6.
         *                          Examples:
         *                          localhost:999
         *                          sixp://192.168.1.1:5
         *                          sixp://aaa.bbb.example:1001?myspecialpath|rtpro100
         *                          sixps://zzz.qqq.example:1000|sixserver100
         *                          Multiple URL-like addresses may be supplied delimited by comma.
         *                          The Service of the server that responds first will be used to compose request queue name, so multiple servers need to have identical service names.
         * @param reconnectStrategy determines if reconnect attempt should be periodical
         * @param reconnectInterval            reconnect period, used only if reconnectStrategy is set to reconnectOnFailure or reconnectOnServiceLoss
         * @param proxy                proxy settings
         * @param eventHandler         client-provided handler for session events
         * @return                     new session object
         * @throws SixpExceptionInvalidParameter Address is null or empty or cannot be parsed
         * @throws SixpExceptionGeneral 
         */

        public ISession CreateSession(String address, ReconnectStrategy reconnectStrategy, int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral
        {
            if (address == null || address.equals(""))
            	throw new SixpExceptionInvalidParameter("Address is null or empty");

            Vector<SixpServerSettings> srvs= parseAddress(address);

            Session s = new Session(this);
            s.Init(srvs, reconnectStrategy, reconnectInterval, proxy, eventHandler);
            synchronized (_sessions)
            {
                _sessions.add(s);
                if (GetIsDebugLoggingEnabled())
                    Log(LogLevel.Debug, "CreateSession: numsess %d", _sessions.size());
            }

            return s;
        }

        /**
         * Creates session object. Optionally, connects to one of the provided Sixp servers.
         * @param server                Server address, service name, port, url to connect
         * @param reconnectStrategy determines if reconnect attempt should be periodical
         * @param reconnectInterval            reconnect period, used only if reconnectStrategy is set to reconnectOnFailure or reconnectOnServiceLoss
         * @param proxy                proxy settings
         * @param eventHandler         client-provided handler for session events
         * @return                     new session object
         * @throws SixpExceptionInvalidParameter Address is null or empty; Port is 0; Service name too long
         * @throws SixpExceptionGeneral 
         */

        public ISession CreateSession(SixpServerSettings server, ReconnectStrategy reconnectStrategy, int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral
        {
            if (server.getService() != null && server.getService().length() > 30)
            	throw new SixpExceptionInvalidParameter("Service name too long");

            if (server.getAddress() == null || server.getAddress().equals(""))
            	throw new SixpExceptionInvalidParameter("Address is null or empty");

            if (server.getPort() == 0)
            	throw new SixpExceptionInvalidParameter("Port is 0");

            Vector<SixpServerSettings> srvs = new Vector<SixpServerSettings>(1);
            srvs.add(server);

            Session s = new Session(this);
            s.Init(srvs, reconnectStrategy, reconnectInterval, proxy, eventHandler);

            synchronized (_sessions)
            {
                _sessions.add(s);
                if (GetIsDebugLoggingEnabled())
                    Log(LogLevel.Debug, "CreateSession: numsess %d", _sessions.size());
            }

            return s;
        }

        /**
         * Creates session object. Optionally, connects to one of the provided Sixp servers.
         * @param servers            Vector of servers to connect, mandatory
         * @param reconnectStrategy determines if reconnect attempt should be periodical
         * @param reconnectInterval            reconnect period, used only if reconnectStrategy is set to reconnectOnFailure or reconnectOnServiceLoss
         * @param proxy                proxy settings
         * @param eventHandler         client-provided handler for session events
         * @return                     new session object
         * @throws SixpExceptionInvalidParameter Address is null or empty; Port is 0; Service name too long
         * @throws SixpExceptionGeneral Session object could not be created
         */

        public ISession CreateSession(Vector<SixpServerSettings> servers, ReconnectStrategy reconnectStrategy, int reconnectInterval, ProxySettings proxy, ISessionEventListener eventHandler) throws SixpExceptionInvalidParameter, SixpExceptionGeneral
        {
            Vector<SixpServerSettings> srvs = new Vector<SixpServerSettings>();
            for (SixpServerSettings srv : servers)
            {
                if (srv.getService() != null && srv.getService().length() > 30)
                	throw new SixpExceptionInvalidParameter("Service name too long");

                if (srv.getAddress() == null || srv.getAddress().equals(""))
                	throw new SixpExceptionInvalidParameter("Address is null or empty");

                if (srv.getPort() == 0)
                	throw new SixpExceptionInvalidParameter("Port is 0");

                srvs.add(srv);
            }

            Session sess = null;
            try
            {
                sess = new Session(this);
            }
            catch (Exception e)
            {
                throw new SixpExceptionGeneral("Error creating session. " + e.getMessage());
            }
            sess.Init(srvs, reconnectStrategy, reconnectInterval, proxy, eventHandler);

            synchronized (_sessions)
            {
                _sessions.add(sess);
                if (GetIsDebugLoggingEnabled())
                    Log(LogLevel.Debug, "CreateSession: numsess %d", _sessions.size());
            }

            return sess;
        }

        private void Deinit()
        {
            synchronized (_sessions)
            {
            	Vector<Session> tmp = new Vector<Session>(_sessions);

                for (Session s : tmp)
                {
                    if (!s.getIsDisposed())
                        s.Dispose();
                }

                _sessions.clear();
            }
        }

        void DestroySession(ISession session)
        {
        	Session sess = (Session)session;
            
            sess.Dispose();
            synchronized (_sessions)
            {
                _sessions.remove(sess);
                if (GetIsDebugLoggingEnabled())
                    Log(LogLevel.Debug, "DestroySession: numsess %d", _sessions.size());
            }
        }

        /**
         * Disposes all the sessions.
         */
        public void Dispose()
        {
            Deinit();
        }

        private String getStackTrace(Exception e)
        {
        	 StringWriter sw = new StringWriter();
        	 PrintWriter pw = new PrintWriter(sw);
        	 e.printStackTrace(pw);
        	 return sw.toString();
        }
    }
