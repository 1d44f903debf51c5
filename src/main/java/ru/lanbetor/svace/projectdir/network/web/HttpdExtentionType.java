/*
 * Categories of web extensions, which group the links on the welcome page.
 */
package ru.lanbetor.svace.projectdir.network.web;

public enum HttpdExtentionType {
  Documentation,
  HistoryServer,
  RemoteServer;
}
