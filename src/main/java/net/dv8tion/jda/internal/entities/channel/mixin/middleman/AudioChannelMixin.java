/*
 * Combines the audio channel union with the standard guild channel mixin, adding a long-keyed map
 * of connected members and setters that return the self type T.
 */
package net.dv8tion.jda.internal.entities.channel.mixin.middleman;

import gnu.trove.map.TLongObjectMap;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.unions.AudioChannelUnion;

public interface AudioChannelMixin<T extends AudioChannelMixin<T>>
    extends AudioChannelUnion, StandardGuildChannelMixin<T>
{
    TLongObjectMap<Member> getConnectedMembersMap();

    T setBitrate(int bitrate);

    T setUserLimit(int userLimit);

    T setRegion(String region);
}
