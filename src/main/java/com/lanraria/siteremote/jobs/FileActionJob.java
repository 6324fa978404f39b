/*
 * Runs a server-issued file operation (copy, move, delete or make-directory) on the device, driven
 * entirely by the job's string arguments. RunMethod first reads the overwrite and read-only flags
 * and the action, then resolves the source path, the target path and finally the adjusted
 * destination; each step checks its own arguments and throws JobException with a specific Result.
 * Paths are expanded through the Environment before use. The selected case then performs the
 * operation with FileUtils, and any failure is reported as a JobException carrying the action's
 * default Result or FileExists, which Job.Run records on the job.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import io.files.FileUtils;
import io.files.PathUtils;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.ArgumentNullException;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileActionJob extends Job
{
    /**
     * Job name passed to the base constructor; getName() returns it in every JobException raised
     * here.
     */
    public static final String Name = "FileAction";

    /**
     * None is only an internal marker from ParseAction for unrecognised text; extractAction turns
     * it into an InvalidAction error, so the switch in RunMethod never receives it from parsed
     * input.
     */
    private enum FileAction {Move, Copy, Delete, MakeDir, None }

    private static Logger Log = Logger.getLogger("SiteRemote Client");

    private Context context;

    private Environment environment;

    /**
     * Both collaborators are required up front: a null context or environment fails construction
     * with ArgumentNullException instead of failing later during a run.
     */
    public FileActionJob(Context context, Environment environment)
    {
        super(Name);

        if (context == null)
        {
            throw new ArgumentNullException("context");
        }

        if (environment == null)
        {
            throw new ArgumentNullException("environment");
        }

        this.context = context;

        this.environment = environment;


    }

    /**
     * Maps the action text to an enum using exact, case-sensitive matches against fixed aliases,
     * so "ren" yields Move while "Copy" or "MKDIR" fall through to None. An empty value is
     * rejected with IllegalArgumentException, which is thrown outside RunMethod's try block and is
     * therefore reported by Job.Run as Result.JobException.
     */
    private FileAction ParseAction(String action)
    {
        if (StringUtils.isEmpty(action))
        {
            throw new IllegalArgumentException("action");
        }

        if (action.equals("cp") || action.equals("copy"))
        {
            return FileAction.Copy;
        }

        if (action.equals("mv") ||
              action.equals("rename") ||
              action.equals("ren") ||
              action.equals("move"))
        {
            return FileAction.Move;
        }

        if (action.equals("del") ||
              action.equals("rm") ||
              action.equals("remove") ||
              action.equals("delete"))
        {
            return FileAction.Delete;
        }

        if (action.equals("md") || action.equals("mkdir"))
        {
            return FileAction.MakeDir;
        }

        return FileAction.None;
    }

    private static void copyDirectory(File source, File dest, boolean overwrite, boolean removeReadonly)
      throws IOException
    {
        if (dest.exists() && overwrite && dest.isFile())
        {
            FileUtils.deleteFile(dest, removeReadonly);
        }

        if (!dest.exists())
        {
            dest.mkdirs();
        }
        else if (!overwrite)
        {
            throw new IOException(String.format("File '%s' already exists", dest));
        }

        // If "removeReadonly" is true, make the target directory writable
        if (removeReadonly && !dest.canWrite())
        {
            dest.setWritable(true);
        }

        String list[] = source.list();
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                File dest1 = new File(dest, list[i]);
                File source1 = new File(source, list[i]);
                if (source1.isFile())
                {
                    copyFile(source1, dest1, overwrite, removeReadonly);
                }
                else
                {
                    copyDirectory(source1, dest1, overwrite, removeReadonly);
                }
            }
        }
    }

    private static void copyFile(File source, File dest, boolean overwrite, boolean removeReadonly)
      throws IOException
    {
        if (source == null)
        {
            throw new IllegalArgumentException("sourceFile");
        }

        if (dest == null)
        {
            throw new IllegalArgumentException("targetFile");
        }

        if (dest.exists() && dest.isFile() && overwrite)
        {
            FileUtils.deleteFile(dest, removeReadonly);
        }

        FileUtils.copyFile(source, dest);
    }

    /**
     * Overwrite is off unless the "overwrite" argument equals "true" ignoring case; a missing
     * value means false.
     */
    private boolean extractOverwrite()
    {
        String tmp = getArguments().get("overwrite");
        return tmp != null && tmp.toLowerCase().equals("true");
    }

    /**
     * Unlike overwrite, clearing read-only defaults to on: a missing "RemoveReadOnly" argument
     * yields true, and only a present value other than "true" (in any case) turns it off.
     */
    private boolean extractRemoveReadonly()
    {
        String tmp = getArguments().get("RemoveReadOnly");
        return tmp == null || tmp.toLowerCase().equals("true");
    }

    /**
     * A missing "action" argument is IncompleteJobInfo and unrecognised text is InvalidAction;
     * both are thrown before RunMethod's try block, so they keep these Result codes instead of the
     * action's default.
     */
    private FileAction extractAction()
      throws JobException
    {
        String tmp = getArguments().get("action");
        if (tmp == null)
        {
            throw new JobException(getName(),
              "Argument \"action\" missing",
              Result.IncompleteJobInfo);
        }

        FileAction result = ParseAction(tmp);

        if (result == FileAction.None)
        {
            throw new JobException(getName(),
              "Unknown \"action\"=[" + tmp + "] in job arguments",
              Result.InvalidAction);
        }

        return result;
    }

    /**
     * A blank or missing "path" becomes an empty string, so the later blank check covers both
     * cases. MakeDir needs no source; every other action requires a non-blank path that exists as
     * a file or directory, otherwise FileNotFound is raised with the expanded path in the message.
     */
    private String extractSourcePath(FileAction action)
      throws JobException
    {
        String result;
        String source_tmp = getArguments().get("path");

        if (source_tmp != null && !StringUtils.isBlank(source_tmp))
        {
            result = environment.expandPath(source_tmp);
        }
        else
        {
            result = "";
        }

        // If copy, move or delete action, check for source path
        if (action != FileAction.MakeDir)
        {
            // Check for source path
            if (StringUtils.isBlank(result))
            {
                throw new JobException(getName(),
                  "Argument \"path\" missing",
                  Result.IncompleteJobInfo);
            }

            // Check if we can access source path
            File source = new File(result);
            if (!source.exists() || (!source.isFile() && !source.isDirectory()))
            {
                throw new JobException(getName(),
                  String.format("Could not find file '%s'", result),
                  Result.FileNotFound,
                  new FileNotFoundException(result));
            }
        }

        return result;
    }

    /**
     * Mirrors extractSourcePath for "destpath": only Delete may omit it, and an omitted target is
     * returned as an empty string. Unlike the source, the target is not required to exist.
     */
    private String extractTargetPath(FileAction action)
      throws JobException
    {
        String result;
        String target_tmp = getArguments().get("destpath");

        if (target_tmp != null && !StringUtils.isBlank(target_tmp))
        {
            result = environment.expandPath(target_tmp);
        }
        else
        {
            result = "";
        }

        if (action != FileAction.Delete && StringUtils.isBlank(result))
        {
            throw new JobException(getName(),
              "Argument \"destpath\" missing",
              Result.IncompleteJobInfo);
        }

        return result;
    }

    /**
     * Turns a target directory into a full file path for single-file copies and moves. When the
     * source is not a directory and the target either is an existing directory or has an empty
     * base name per PathUtils, the source's base name is appended. For example, copying
     * /data/a.txt to an existing directory /sdcard/out yields PathUtils.join of /sdcard/out and
     * a.txt. Directory sources, Delete and MakeDir return the target unchanged.
     */
    private String prepareDestinationPath(FileAction action, String sourcePath, String targetPath)
      throws JobException
    {
        Boolean isSourceDir = false;
        Boolean isTargetDir = false;

        // MakeDir has no source and Delete has no target, so the File checks are skipped for those
        // paths, which may be empty strings.
        if (action != FileAction.MakeDir)
        {
            File sourceFile = new File(sourcePath);
            isSourceDir = sourceFile.exists() && sourceFile.isDirectory();
        }

        if (action != FileAction.Delete)
        {
            File targetFile = new File(targetPath);
            isTargetDir = targetFile.exists() && targetFile.isDirectory();
        }

        try
        {
            // The conditional reduces to isTargetDir or an empty target base name; the base name
            // is only consulted when the target is not an existing directory.
            if ((action == FileAction.Move || action == FileAction.Copy)
              && !isSourceDir
              && (isTargetDir
              ? isTargetDir
              : StringUtils.isEmpty(PathUtils.getBaseName(targetPath))))
            {
                String sourceBaseName = PathUtils.getBaseName(sourcePath);

                // If the source has no base name, the target is left as given rather than joined
                // with an empty segment.
                if (!StringUtils.isEmpty(sourceBaseName))
                {
                    targetPath = PathUtils.join(targetPath, sourceBaseName);
                }
            }
        }
        catch (Exception ex)
        {
            throw new JobException(getName(),
              "Cannot create destination directory: " + ex.getMessage(),
              Result.CreateDirFailed,
              ex);
        }
        return targetPath;
    }

    /**
     * Picks the Result reported if the chosen action throws later; the cases may replace it with
     * FileExists before throwing. None keeps IncompleteJobInfo.
     */
    private Result getDefaultResult(FileAction action)
    {
        Result defaultResult = Result.IncompleteJobInfo;

        switch (action)
        {
            case Move:
                defaultResult = Result.MoveFailed;
                break;
            case Copy:
                defaultResult = Result.CopyFailed;
                break;
            case Delete:
                defaultResult = Result.DeleteFailed;
                break;
            case MakeDir:
                defaultResult = Result.CreateDirFailed;
                break;
        }

        return defaultResult;
    }

    @Override
    protected Boolean RunMethod(ISuspendNextJob nextJob)
      throws JobException, CommandException
    {
        Result result;
        // Flags and action are read outside the try, so action errors bypass the wrapping below.
        // The target is extracted as a call argument after the source, so a missing path is
        // reported before a missing destpath.
        boolean overwrite = extractOverwrite();
        boolean removeReadonly = extractRemoveReadonly();
        FileAction action = extractAction();
        result = getDefaultResult(action);

        try
        {
            String sourcePath = extractSourcePath(action);
            String targetPath = prepareDestinationPath(action,
              sourcePath,
              extractTargetPath(action));

            switch (action)
            {
                case Move:
                {
                    File targetDirFile = new File(targetPath);
                    File sourceDirFile = new File(sourcePath);

                    // Proceeds when overwriting is allowed or nothing occupies the target; an
                    // existing target with overwrite off is a FileExists error. An existing target
                    // file is deleted first so the rename can take its place, while an existing
                    // target directory is handed to the rename or the copy fallback as is.
                    if (overwrite || !targetDirFile.exists())
                    {
                        if (targetDirFile.exists() && targetDirFile.isFile())
                        {
                            FileUtils.deleteFile(targetDirFile, removeReadonly);
                        }

                        // renameTo needs the parent directory to exist, so it is created before
                        // the first attempt.
                        if (!targetDirFile.getParentFile().exists())
                        {
                            targetDirFile.getParentFile().mkdirs();
                        }

                        if (sourceDirFile.isDirectory())
                        {
                            // renameTo can fail, for example across file systems; the fallback
                            // copies the whole tree and then deletes the source, giving the same
                            // end state as a move.
                            if (!sourceDirFile.renameTo(targetDirFile))
                            {
                                FileUtils.copyDirectory(sourceDirFile, targetDirFile, true, overwrite, removeReadonly);
                                FileUtils.deleteDirectory(sourceDirFile, true, removeReadonly);
                            }
                        }
                        else
                        {
                            if (!sourceDirFile.renameTo(targetDirFile))
                            {
                                FileUtils.copyFileWithOptions(sourceDirFile, targetDirFile, overwrite, removeReadonly);
                                FileUtils.deleteFile(sourceDirFile, removeReadonly);
                            }
                        }
                    }
                    else
                    {
                        result = Result.FileExists;
                        throw new IOException(String.format(
                          "Cannot move to \"%s\" because a file or directory with the same name already exists.",
                          targetDirFile));
                    }
                }
                break;

                case Copy:
                {
                    File targetDirFile = new File(targetPath);
                    File sourceDirFile = new File(sourcePath);

                    // Same admission rule as Move: the copy proceeds only if overwrite is set or
                    // the target is absent, and missing parent directories are created first.
                    if (overwrite || !targetDirFile.exists())
                    {
                        if (!targetDirFile.getParentFile().exists())
                        {
                            targetDirFile.getParentFile().mkdirs();
                        }

                        if (sourceDirFile.isDirectory())
                        {
                            FileUtils.copyDirectory(sourceDirFile, targetDirFile, true, overwrite, removeReadonly);
                        }
                        else
                        {
                            FileUtils.copyFileWithOptions(sourceDirFile, targetDirFile, overwrite, removeReadonly);
                        }
                    }
                    else
                    {
                        result = Result.FileExists;
                        throw new IOException(String.format(
                          "The file or directory '%s' already exists.",
                          targetDirFile));
                    }
                }
                break;

                case Delete:
                {
                    File sourceDirFile = new File(sourcePath);

                    // The source was already checked to exist in extractSourcePath; this re-check
                    // makes the delete a no-op if it vanished in between.
                    if (sourceDirFile.exists())
                    {
                        if (sourceDirFile.isDirectory())
                        {
                            FileUtils.deleteDirectory(sourceDirFile, true, removeReadonly);
                        }
                        else
                        {
                            FileUtils.deleteFile(sourceDirFile, removeReadonly);
                        }
                    }
                }
                break;

                case MakeDir:
                {
                    File targetDirFile = new File(targetPath);

                    // A plain file at the target blocks directory creation. Result becomes
                    // FileExists before either branch, so both the undeletable-file error and the
                    // no-overwrite error are reported with it. An existing directory passes
                    // through, and the job succeeds without change.
                    if (targetDirFile.exists() && !targetDirFile.isDirectory())
                    {
                        result = Result.FileExists;

                        if (overwrite)
                        {
                            if (!targetDirFile.delete())
                            {
                                throw new IOException(String.format(
                                  "Cannot create '%s' because a file with the same name already exists and cannot be deleted.",
                                  targetDirFile));
                            }
                        }
                        else
                        {
                            throw new IOException(String.format(
                              "Cannot create '%s' because a file with the same name already exists.",
                              targetDirFile));
                        }
                    }

                    // mkdirs also creates missing parents; it is only called when nothing exists
                    // at the path, so an existing directory is not an error.
                    if (!targetDirFile.exists() && !targetDirFile.mkdirs())
                    {
                        throw new IOException(String.format(
                          "Cannot create a directory '%s'",
                          targetDirFile));
                    }
                }
                break;

                default:
                    // Not reached for parsed input, since None is rejected in extractAction.
                    throw new Exception("Unknown action");
            }
        }
        catch (Exception ex)
        {
            // Failures in the block are rethrown with the message prefixed by the action name,
            // error code 0 and the current Result, for example "Copy failed: ..." with CopyFailed.
            throw new JobException(getName(),
              action.toString() + " failed: " + ex.getMessage(),
              0,
              result);
        }

        // Reached only when the action finished without throwing; Job.Run does not set Completed
        // on success itself.
        setState(ExecutionState.Completed);

        return true;
    }
}
