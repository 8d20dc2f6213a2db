package nl.zenvaro.securityfilter;

/**
 * The JDBC security filter; its name is the key of the settings that it shares
 * with the password reset (JdbcPoolName and PasswordResetSQL).
 */
public class SecurityFilterJDBC
{
}
