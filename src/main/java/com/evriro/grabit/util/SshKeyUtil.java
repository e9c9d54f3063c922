/*
 * Clones a Git repository over SSH with JGit, authenticating with a private key file. sshKeyClone
 * fills in defaults for blank arguments. It then builds a JSch-based session factory that adds the
 * key as an identity. That factory is wrapped in a transport callback which installs it on SSH
 * transports only, and the clone runs into savePath.
 */
package com.evriro.grabit.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.util.FS;

/**
 * 使用ssh key 克隆
 */
public class SshKeyUtil {



    /**
     * 使用ssh key方式 获取
     * @param sshkeyPath  ssh key路径
     * @param savePath 数据保存路径
     * @param branch 分支
     * @param repAddr 仓库地址
     * @return
     */
    public static Git sshKeyClone(String sshkeyPath,String savePath,String branch,String repAddr)throws GitAPIException{
        // The default key path is built with a literal "~". This code does not expand it before
        // passing it to addIdentity.
        if (sshkeyPath == null || "".equals(sshkeyPath.trim())) {
            sshkeyPath = "~" + File.separator + ".ssh" + File.separator + "id_rsa";

        }
        if (branch == null || "".equals(branch.trim())) {
            branch = "master";
        }
        // Save-path defaulting comes after branch defaulting because it uses the branch. For
        // example, a blank branch and a blank savePath give data/master. The branch is used only
        // here; the clone call does not receive it.
        if (savePath == null || "".equals(savePath.trim())) {
            savePath = "data" + File.separator + branch;
        }

        SshSessionFactory sshSessionFactory = getSshSessionFactory(sshkeyPath);
        TransportConfigCallback transportConfigCallback =getTransportConfigCallback(sshSessionFactory);
        // repAddr gets no default and goes to setURI as given. GitAPIException from call()
        // propagates to the caller, who receives the Git handle of the new clone.
        return Git.cloneRepository().setURI(repAddr).setTransportConfigCallback(transportConfigCallback).setDirectory(new File(savePath)).call();
    }


    /**
     * jgit回调
     * @param sshSessionFactory
     * @return
     */
    private static    TransportConfigCallback getTransportConfigCallback(SshSessionFactory sshSessionFactory){
        TransportConfigCallback transportConfigCallback = new TransportConfigCallback() {
            @Override
            public void configure(Transport transport) {
                // Transports that are not SSH, such as HTTPS, are left unchanged, so the key
                // matters only for SSH repository addresses.
                if (transport instanceof SshTransport) {
                    SshTransport sshTransport = (SshTransport) transport;
                    sshTransport.setSshSessionFactory(sshSessionFactory);
                }
            }
        };
        return transportConfigCallback;
    }

    /**
     * jgit ssh连接
     * @param sshkeyPath
     * @return
     */
    private  static    SshSessionFactory getSshSessionFactory(final String sshkeyPath){
        SshSessionFactory sshSessionFactory = new JschConfigSessionFactory() {
            @Override
            protected void configure(OpenSshConfig.Host hc, Session session) {
            }

            @Override
            protected JSch createDefaultJSch(FS fs) throws JSchException {
                // Starts from the JSch instance the base factory builds and adds the key file as
                // an identity. A JSchException, such as an unreadable key, propagates out of this
                // method.
                JSch defaultJSch = super.createDefaultJSch(fs);
                defaultJSch.addIdentity(sshkeyPath);
                return defaultJSch;
            }
        };
        return sshSessionFactory;
    }
}
