package app.store.dao;

/**
 * The install_info table; InstallInfoDaoImpl holds its statements.
 */
public interface InstallDao {
}
