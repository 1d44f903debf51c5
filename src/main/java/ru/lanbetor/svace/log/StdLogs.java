/*
 * Enumerates every output file the program can write, each described by a file-name suffix and an
 * optional subfolder, and hands the actual file and stream lookup to CommonSvLogUtils. The first
 * seven constants carry only a suffix and leave the folder null; the rest are grouped into folders
 * such as suppress, logs, link-info, call-graph, profiling and debug. getLogStream,
 * getLogStreamIfExists, getLogFile and println are thin delegations, so how a suffix and a folder
 * become a path, and when files are created, is decided in CommonSvLogUtils.
 */
package ru.lanbetor.svace.log;

import java.io.File;
import java.io.PrintStream;

public enum StdLogs {
  ErrLog(".err"),
  WarnLog(".warn"),
  NormalLog(".log"),
  ResultTxt(".txt"),
  ResultQuickFix(".quickfix"),
  ResultGnuFormat(".gnu"),
  ResultSvres(".svres"),
  /**
   * These suffixes begin with a dash, where the single-argument ones begin with a dot; each suffix
   * is stored exactly as written, separator included.
   */
  BeforeSuppressionTxt("suppress","-before-suppression.txt"),
  BeforeSuppressionSvres("suppress","-before-suppression.svres"),
  SuppressedWarningsSarif("suppress","-suppressed-warnings.sarif"),
  InternallySuppressedWarningsSarif("suppress","-internally-suppressed-warnings.sarif"),
  SuppressedWarningsLog("suppress","-suppressed-warnings.log"),

  InheritanceLog("logs", "-inheritance.log"),
  SkippedModulesLog("logs", "-skipped-modules.log"),
  PersistentLog("logs", "-persistent.log"),
  Modules00("logs", "-modules00.log"),
  Functions("logs", "-functions.log"),
  LinkGraphLog("logs", "-link-graph.log"),
  WarningFilterLog("logs", "-filtered-warnings.log"),
  LLVMCallsLog("logs", "-llvm-calls.log"),
  IncAnalCgoDiffLog("logs", "-inc-anal-cgo-diff.log"),
  RemovedEdges("logs", "-edges-removed-from-cgo.log"),
  LockPairsLog("logs", "-lock-pairs.log"),
  LockStatLog("logs", "-lock-stats.log"),
  LockGraphLog("logs", "-lock-graph.log"),
  ClassMapLog("logs", "-class-map.log"),
  DevirtLog("logs", "-devirt.log"),
  TmpDebugLog("logs", "-tmp-debug.log"),
  PreliminaryPhaseLog("logs", "-prel-phase.log"),
  PreliminaryModules("logs", "-prel-phase-modules.log"),
  PreliminaryDevirtLog("logs", "-prel-devirt.log"),
  PreliminaryDFAPhaseLog("logs", "-preliminary-dfa-phase.log"),
  ArgumentDependencyLog("logs", "-argument-dependency.log"),
  SmtLog("logs", "-smt.log"),
  StatisticsLog("logs", "-statistic.log"),
  DetTimeLog("logs", "-dettime.log"),
  /**
   * Unlike their neighbours, these three suffixes, AllLog and AnnotationApplyLog have no leading
   * dash; since the string is stored as given, any separator must be part of it.
   */
  ValueIdsLog("logs", "value-ids.log"),
  RegistersLog("logs", "registers.log"),
  AmlsLog("logs", "amls.log"),

  AllLog("logs", "all.log"),

  SvaceIgnoreLog("logs", "-svace.ignore.log"),
  UnknownFunctions("logs", "-unknown-functions.log"),
  LLVMParseDebugLog("logs", "-llvmparse-debug.log"),
  ProcBuilderLog("logs", "-proc-builder.log"),
  ModCallInfoLog("logs", "-mod-call-info.log"),
  TagsJavacOptsLog("logs", "-tags-javac-opts.log"),
  AutofixJavacOptsLog("logs", "-autofix-javac-opts.log"),
  UnreachableExitsLog("logs", "-unreachable-exits.log"),
  IncAnalAnnotDiffLog("logs", "-inc-anal-annot-diff.log"),
  PossibleExceptionsLog("logs", "-possible-exceptions.log"),
  AnnotationApplyLog("logs", "annotation-apply.log"),
  AnnotsFullLog("logs", "-annots-full.log"),
  FailedAssertionsLog("logs", "-failed-assertions.log"),

  LinkErrorsTxt("link-info", "-link-errors.txt"),
  LinkInfoTxt("link-info", "-link-info.txt"),

  CallGraphFuncChoice("call-graph", "-call-graph-func-choice.log"),
  RawCallGraphLog("call-graph", "-raw-call-graph.log"),
  CallGraphJson("call-graph", "-call-graph.json"),
  GraphOrderLog("call-graph", "-graph-order.log"),
  DuplicatesProcCandidates("call-graph", "-duplicates-proc-candidates.txt"),

  EnhMetricsTxt("profiling","-enh-metrics.txt"),
  MetricsTxt("profiling","-metrics.txt"),
  Timer("profiling", "-timer.log"),
  StackDump("profiling", "-stack-traces.log"),
  SmtTimeLog("profiling", "-smt-time.log"),
  SmtStatLog("profiling", "-smt-stat.csv"),
  ErrByTimerLog("profiling", "-err-by-timer.log"),
  ProcDiskCacheLog("profiling", "-proc-disk-cache.log"),
  AnnotateCacheLog("profiling", "-annot-cache.log"),
  PersistentStat("profiling", "-persistent-stat.txt"),
  TaskSelectorLog("profiling", "-tasks-selector.log"),
  LinkerStatistics("profiling", "-linker-statistics.txt"),
  TimeOpProfileLog("profiling", "-time-op-profile.csv"),
  TimeSmtProfileLog("profiling", "-time-smt-profile.csv"),
  TimeInstrProfileLog("profiling", "-time-instr-profile.csv"),
  TimeFuncCallProfileLog("profiling", "-time-func-call-profile.csv"),

  Defs4fix("debug", ".defs4fix"),
  AnnotationTxt("debug", "-annotation.txt"),
  StructInfoTxt("debug", "-struct-info.txt"),
  AnnotationReportTxt("debug", "-annotations-report.txt"),
  AnnotAttribSizeCsv("debug", "-annot-attrib-size.csv"),
  CtxAttribSizeCsv("debug", "-ctx-attrib-size.csv"),
  TmpUninitCondHeight("debug", "-tmp-cond-uninit-height.csv"),
  OverflowTraces("debug", "-overflow-traces.txt"),
  ValueSummaryStats("debug", "-value-summary-stats.txt"),
  FaState("debug", "-fa-state.txt"),
  /**
   * The lone semicolon after the trailing comma ends the constant list, so a new constant can be
   * added on its own line without editing the previous one.
   */
  ;

  /**
   * The name part passed on to CommonSvLogUtils through this constant; every constant supplies
   * one.
   */
  private final String suffix;
  /**
   * Null for the seven suffix-only constants, so callers of getFolder must handle a missing
   * subfolder.
   */
  private final String folder;

  public String getSuffix() {
    return suffix;
  }

  public String getFolder() {
    return folder;
  }

  StdLogs(String suffix) {
    this.suffix = suffix;
    folder = null;
  }

  StdLogs(String folder, String suffix) {
    this.suffix = suffix;
    this.folder = folder;
  }

  public PrintStream getLogStream() {
    return CommonSvLogUtils.getLogStream(this);
  }

  /**
   * SvLog.UsedLogs fetches the normal, warning and error files through this variant, and
   * SvLog.getSoundStream falls back to the plain console when it receives null.
   */
  public PrintStream getLogStreamIfExists() {
    return CommonSvLogUtils.getLogStreamIfExists(this);
  }

  public File getLogFile() {
    return CommonSvLogUtils.getLogFile(this);
  }

  /**
   * The stream is fetched again on each call, so each line goes wherever CommonSvLogUtils maps
   * this constant at that moment.
   */
  public void println(String str) {
    getLogStream().println(str);
  }
}
