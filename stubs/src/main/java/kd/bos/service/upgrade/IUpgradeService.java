// Stand-in for the platform's upgrade hook: called after an upgrade step ran its SQL scripts.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
