package Six.Sixp.Client;

    /**
     * User provides user name and  password.
     */
    public class ClassicLogin extends LoginStrategyBase
    {
        private LoginCredentials _credentials; 

        /// <summary>
        /// Use classic login strategy
        /// </summary>
        /// <param name="username">User name</param>
        /// <param name="password">Password</param>
        /// <param name="workstationId">Workstation ID</param>
        public ClassicLogin(String username, String password, String workstationId)
        {
        	_credentials = new LoginCredentials();
            if (workstationId == null)
                _credentials.setType(LoginType.Password);
            else
                _credentials.setType(LoginType.Emergency);
            
            _credentials.setUserName(username);
            _credentials.setWorkstationId(workstationId);
            _credentials.setPassword(password);
        }
 
        /// <summary>
        /// Use classic login strategy
        /// </summary>
        /// <param name="username">User name</param>
        /// <param name="password">Password</param>
        public ClassicLogin(String username, String password)
        {
        	this(username, password, null);
        }

        @Override
        public LoginCredentials getCredentials()
        {
            return  _credentials;
        }

    }
