/*
 * Clones a Git repository with JGit into localPath, either with username and password or with an
 * SSH key through SshKeyUtil, then prunes the work tree down to the file types deleteOtherFiles
 * keeps. Both pull overloads delete localPath before cloning, close the repository and the Git
 * handle they open, and turn any exception into a logged error and false. deleteOtherFiles uses
 * the database type only to decide whether .zip files stay.
 */
package com.evriro.grabit.util;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class RepoInfoPullUtil {

    private static final Logger LOG = LogManager.getLogger(RepoInfoPullUtil.class);
    /**
     * Lowercase extension that both pulls pass to deleteOtherFiles as the main kept type.
     */
    public static final String FILE_FORMAT = ".sql";

    /**
     * Returns true only after both the clone and the pruning finish without an exception.
     */
    public static boolean pull(String database,String repUrl, String localPath, String username, String password){
        Git git = null;
        try {
            CloneCommand cloneCommand = Git.cloneRepository();
            // Without a username the clone runs with no credentials.
            if (null != username && !"".equals(username)){
                //用户名用密码
                CredentialsProvider user = new UsernamePasswordCredentialsProvider(username, password);
                cloneCommand.setCredentialsProvider(user);
            }
            //先删除本地路径
            FileUtil.delFile(new File(localPath));
            // localPath was cleared just before, so the previous contents are gone even when the
            // clone then fails.
            cloneCommand.setDirectory(new File(localPath));
            cloneCommand.setBare(false);//克隆非裸库
            cloneCommand.setURI(repUrl);
            // call() does the network clone and checkout; a bad URL or bad credentials surface as
            // exceptions handled below.
            git = cloneCommand.call();
            // The work tree File is taken before the repository is closed; pruning needs only that
            // path.
            Repository repository = git.getRepository();
            File workTree = repository.getWorkTree();

            // 释放
            repository.close();
            deleteOtherFiles(database, workTree, FILE_FORMAT);

            LOG.info("git pull by username and password successful.");

            return true;
        } catch (Exception e) {
            LOG.error("connection failed，repourl is the http URL.",e);
            return false;
        }finally {
            if (null != git){
                git.close();
            }
        }

    }
    /**
     * Clones branch master over SSH with the key file at sshKeyPath.
     */
    public static boolean pull(String database,String repUrl, String localPath, String sshKeyPath){
        Git git = null;
        try {
            FileUtil.delFile(new File(localPath));
            git = SshKeyUtil.sshKeyClone(sshKeyPath, localPath, "master", repUrl);
            // A null Git counts as failure, and localPath has already been deleted by then.
            if (null == git){
                return false;
            }
            Repository repository = git.getRepository();
            File workTree = repository.getWorkTree();

            // 释放
            repository.close();
            deleteOtherFiles(database, workTree, FILE_FORMAT);

            LOG.info("git pull by sshkey file successful.");
            return true;

        } catch (Exception e) {
            LOG.error("connection failed，repourl is the ssh URL.",e);
            return false;
        }finally {
            if (null != git){
                git.close();
            }
        }
    }

    /**
     * Recursively deletes every file not ending in an allowed extension. Directories stay, even
     * when emptied. Paths are lowercased, so format must be lowercase. Any .git directory inside
     * dir is walked too.
     */
    public static void deleteOtherFiles(String database, final File dir, String format) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read.
        if (null == files) {
            return;
        }
        for (File file : files) {
            final String absolutePath = file.getAbsolutePath();
            // new File(absolutePath) names the same path as file and becomes the root of the next
            // level.
            if (file.isDirectory()) {
                deleteOtherFiles(database, new File(absolutePath), format);
            } else {
                // Lowercasing makes the match case-insensitive, so schema.SQL is kept.
                final String strFileName = absolutePath.toLowerCase();
                // Only snowflake also keeps .zip files.
                if ("snowflake".equals(database)){
                    if (!strFileName.endsWith(format) && !strFileName.endsWith(".py") && !strFileName.endsWith(".json") && !strFileName.endsWith(".zip") && !strFileName.endsWith(".txt")){
                        file.delete();
                    }
                }else {
                    // For other database types the kept set is format, .py, .txt and .json;
                    // notes.md and build.gradle are deleted.
                    if (!strFileName.endsWith(format) && !strFileName.endsWith(".py") && !strFileName.endsWith(".txt") && !strFileName.endsWith(".json")){
                        file.delete();
                    }
                }


            }
        }
    }
}
