/*
 * Command-line tool for administering a server directory. main runs entryPoint through
 * MainFunctionTemplate. The one-argument entryPoint builds a password reader and passes it, with
 * stdout and stderr wrappers, to the four-argument overload. That overload strips the required
 * --server-dir and --svace-dist options and finds a known mode among the remaining arguments. It
 * then opens the directory with Management and runs ServerCLI.doCLIWork, closing the manager
 * afterwards; if the directory is locked, it forwards the arguments through TCPManagementClient
 * instead.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.newserver.IServerManager;
import ru.lanbetor.svace.projectdir.network.newserver.LockedServerDirException;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIInput;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIOutput;
import ru.lanbetor.svace.projectdir.network.newserver.cli.ServerCLI;
import ru.lanbetor.svace.projectdir.network.newserver.tcpmanagement.TCPManagementClient;
import ru.lanbetor.svace.projectdir.util.cli.CmdlineArgsParser;
import ru.lanbetor.svace.projectdir.util.cli.CommandWithArgs;
import ru.lanbetor.svace.projectdir.util.cli.ParseException;

public class SvaceServerDirAdmin {

        /**
         * System.console() is null when no console is attached, and the stdin reader is then
         * created once and reused across password prompts.
         */
        static Console cns = System.console();
        static BufferedReader rdr = null;

        private static final String TOOL_NAME = "server";

        public static void main(String[] args) {
            MainFunctionTemplate template = new MainFunctionTemplate() {
                @Override
                protected int exceptionMainWithCode(String[] args) throws Exception {
                    return entryPoint(args);
                }
            };
            template.mainTemplate(args, TOOL_NAME);
        }

        public static int entryPoint(String[] args) throws Exception {
            Thread.currentThread().setName("Svace administration console");
            CLIInput in = new CLIInput() {
                @Override
                public String readPasswd() {
                    try {
                        if (cns == null) {
                            if (rdr == null)
                                rdr = new BufferedReader(new InputStreamReader(System.in));
                            return rdr.readLine();
                        } else {
                            // readPassword reads without echo and returns null at end of input,
                            // which is passed on as null; an IOException on either path gives an
                            // empty string.
                            char[] pw = cns.readPassword();
                            return pw == null ? null : String.copyValueOf(pw);
                        }
                    } catch (IOException e) {
                        return "";
                    }
                }
            };
            int res = entryPoint(args, in, CLIOutput.from(System.out), CLIOutput.from(System.err));
            return res;
        }

        public static int entryPoint(String[] args, CLIInput in, CLIOutput out, CLIOutput err) throws IOException {
            String SvaceServerDir = null;
            String svaceDist = null;
            LinkedList<String> newArgs = new LinkedList<String>();
            // Only the first --server-dir and --svace-dist are consumed, and later repeats stay in
            // the filtered arguments. For example, --server-dir /d --svace-dist /s start sets both
            // directories and leaves just start. --help anywhere returns 0 at once, even when the
            // required options are absent.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if ("--help".equals(arg)) {
                    ServerCLI.usage(out);
                    return 0;
                }
                if ("--server-dir".equals(arg) && SvaceServerDir == null) {
                    // ++i moves to the option's value; when no argument follows the option, usage
                    // goes to err and the result is 1.
                    if (args.length <= ++i) {
                        ServerCLI.usage(err);
                        return 1;
                    }
                    SvaceServerDir = args[i];
                } else if ("--svace-dist".equals(arg) && svaceDist == null) {
                    if (args.length <= ++i) {
                        ServerCLI.usage(err);
                        return 1;
                    }
                    svaceDist = args[i];
                } else {
                    newArgs.add(arg);
                }
            }
            args = newArgs.toArray(new String[newArgs.size()]);
            if (SvaceServerDir == null || svaceDist == null) {
                ServerCLI.usage(err);
                return 1;
            }
            // Logging is pointed at the server directory before parsing, so later steps log there.
            CommonSvLogUtils.setDefaultFilesProvider(SvaceServerDir, "server");

            ServerCLI.COMMAND command = null;
            try {
                // The first parsed entry is dropped, and the name of the next one is looked up in
                // knownModes; no entry or an unknown name prints usage and returns 1.
                LinkedList<CommandWithArgs> line = CmdlineArgsParser.parse(args, ServerCLI.knownModes.keySet());
                line.removeFirst(); /** removing programm name **/
                if (!line.isEmpty()) {
                    CommandWithArgs cmdline = line.removeFirst();
                    command = ServerCLI.knownModes.get(cmdline.name);
                }
                if (command == null) {
                    ServerCLI.usage(err);
                    return 1;
                }
            } catch (ParseException e) {
                ServerCLI.usage(err);
                return 1;
            }

            SysErrLogger logger = new SysErrLogger();
            IServerManager mgr = null;
            File serverDir = new File(SvaceServerDir);
            File distDir = new File(svaceDist);
            try {
                mgr = new Management(serverDir, distDir, false, logger);
            } catch (LockedServerDirException e) {
                // Попытаться соединиться с запущеным сервером
                try {
                    // A locked directory sends the filtered arguments to the running instance over
                    // TCP, and that call's result becomes the exit code.
                    return new TCPManagementClient(serverDir, in, out, err).call(args);
                } catch (SvaceAPIException apiEx) {
                    err.println("Error communicating with running server instance: " + apiEx.getMessage());
                    return 1;
                }
            } catch (SvaceAPIException apiEx) {
                // Only UPGRADE may continue after an API failure, and it then reaches doCLIWork
                // with a null manager.
                if (command != ServerCLI.COMMAND.UPGRADE) {
                    try {
                        err.println(apiEx.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return 1;
                }
                mgr = null;
            }
            try {
                return ServerCLI.doCLIWork(args, in, out, err, mgr, logger, serverDir, distDir);
            } finally {
                if (mgr != null)
                    mgr.close();
            }
        }
    }
