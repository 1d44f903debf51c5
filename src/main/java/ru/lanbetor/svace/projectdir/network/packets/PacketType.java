/*
 * Maps each packet kind to its one-byte opcode and back, and acts as the factory that turns an
 * incoming stream into a concrete packet object. The static block indexes every constant by its
 * opcode so that getType can resolve a byte read off the wire. getTypeInstance then switches on
 * the type and hands the same stream to the matching packet constructor, which reads the body.
 * INetworkPacket.readFrom chains these two calls and sendPacket writes getOpcode back out, so this
 * table is the shared contract for reading and writing.
 */
package ru.lanbetor.svace.projectdir.network.packets;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.packets.RequestAnnotationPacket;
import ru.lanbetor.svace.projectdir.network.fa.packets.RequestAnnotationResultsPacket;
import ru.lanbetor.svace.projectdir.network.fa.packets.ResponseAnnotationPacket;
import ru.lanbetor.svace.projectdir.network.fa.packets.ResponseAnnotationResultsPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.AnalyseStatusPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.ObjectAndTaskRequestPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.OperateSvaceObjectPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.RepoHeadPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.TransferObjectPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.AuthPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.AuthRequestPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.DebugPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.DisconnectPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.ErrorPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.HistoryHeadRequestPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.PingPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.PushSVRESPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.RemoteTaskPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.RunPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.SwitchRepositoryPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.TaskCompletionPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.UnsupportedPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.VersionComparePacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.util.CollectionUtils;

public enum PacketType {
  /**
   * Opcodes must stay unique, because the static index keeps only the last constant put under a
   * given byte. (byte) 0xFF stores -1, the only negative code; the others run from 0 through 21.
   */
  PING_PACKET((byte) 0), DEBUG((byte) 0xFF), VERSION_PACKET((byte) 1), SWITCH_REPO((byte) 2), TASK_COMPLETE(
      (byte) 3), CHECK_OBJECT_STATUS((byte) 4), OBJECT_TRANSFER((byte) 5), NEW_TRANSFER_TASK((byte) 6),
  ASSEMBLE_OBJECT((byte) 7), REMOTETASK((byte) 8), ANALYZE_PROGRESS((byte) 9), AUTH_DATA((byte) 10),
  AUTH_REQUIRED((byte) 11), ERROR((byte) 12), HISTORYHEADREQUEST((byte) 13), HISTORYHEADRESPONCE((byte) 14),
  PUSH_SVRES((byte) 15), RUN_RESULT((byte) 16), DISCONNECT((byte) 17),
  ANNOTATION_REQUEST((byte) 18), ANNOTATION_RESPONSE((byte) 19), ANNOTATION_RES_REQUEST((byte) 20),
  ANNOTATION_RES_RESPONSE((byte) 21);

  private final Byte opcode;

  private static final Map<Byte, PacketType> byteMap;

  static {
    // Enum constants are fully constructed before this static block runs, so every opcode is
    // available here; EnumSet.allOf visits the constants in declaration order.
    byteMap = CollectionUtils.<Byte, PacketType>createHashMap();
    for (PacketType type : EnumSet.allOf(PacketType.class)) {
      byteMap.put(type.getOpcode(), type);
    }

  }

  public static INetworkPacket getTypeInstance(PacketType type,
      SvaceInputStream sourceStream) throws IOException, SvaceProjectException {
    // Each constructor reads its own body from sourceStream right after the opcode.
    // ASSEMBLE_OBJECT has no case of its own and falls to the default branch, which builds an
    // UnsupportedPacket without the stream, so no body bytes are read for it.
    switch (type) {
      case PING_PACKET:
        return new PingPacket(sourceStream);
      case DEBUG:
        return new DebugPacket(sourceStream);
      case VERSION_PACKET:
        return new VersionComparePacket(sourceStream);
      case SWITCH_REPO:
        return new SwitchRepositoryPacket(sourceStream);
      case TASK_COMPLETE:
        return new TaskCompletionPacket(sourceStream);
      case CHECK_OBJECT_STATUS:
        return new OperateSvaceObjectPacket(sourceStream);
      case OBJECT_TRANSFER:
        return new TransferObjectPacket(sourceStream);
      case NEW_TRANSFER_TASK:
        return new ObjectAndTaskRequestPacket(sourceStream);
      case REMOTETASK:
        return new RemoteTaskPacket(sourceStream);
      case ANALYZE_PROGRESS:
        return new AnalyseStatusPacket(sourceStream);
      case AUTH_DATA:
        return new AuthPacket(sourceStream);
      case AUTH_REQUIRED:
        return new AuthRequestPacket(sourceStream);
      case ERROR:
        return new ErrorPacket(sourceStream);
      case HISTORYHEADREQUEST:
        return new HistoryHeadRequestPacket(sourceStream);
      case HISTORYHEADRESPONCE:
        return new RepoHeadPacket(sourceStream);
      case PUSH_SVRES:
        return new PushSVRESPacket(sourceStream);
      case RUN_RESULT:
        return new RunPacket(sourceStream);
      case DISCONNECT:
        return new DisconnectPacket(sourceStream);
      case ANNOTATION_REQUEST:
        return new RequestAnnotationPacket(sourceStream);
      case ANNOTATION_RESPONSE:
        return new ResponseAnnotationPacket(sourceStream);
      case ANNOTATION_RES_REQUEST:
        return new RequestAnnotationResultsPacket(sourceStream);
      case ANNOTATION_RES_RESPONSE:
        return new ResponseAnnotationResultsPacket(sourceStream);
      default:
        return new UnsupportedPacket(
            type,
            "Unsupported packet type: " + type + ", possibly encoding as " + type
                + ""
        );
    }
  }

  private PacketType(Byte opcode) {
    this.opcode = opcode;
  }

  /**
   * This is the value sendPacket writes as the first byte of every packet.
   */
  public Byte getOpcode() {
    return this.opcode;
  }


  /**
   * Looks the byte up in byteMap, and a byte with no constant yields null. For example, reading 12
   * returns ERROR, while 22 returns null.
   */
  public static PacketType getType(Byte readByte) {
    PacketType result = byteMap.get(readByte);
    if (result == null) {
      result = null;
    }
    return result;
  }
}
