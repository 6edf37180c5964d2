/*
 * Lets a request type R hold message-edit settings by passing each setter on to the
 * MessageEditBuilder returned by getBuilder and then returning itself cast to R, so calls can be
 * chained. The builder holds all the state, and these default methods store nothing of their own.
 * isReplace reads from that same builder, so it reflects whatever setReplace or applyData last
 * wrote there.
 */
package com.mineTro.minetro.libs.jda.internal.utils.message;

import com.mineTro.minetro.libs.jda.api.utils.AttachedFile;
import com.mineTro.minetro.libs.jda.api.utils.FileUpload;
import com.mineTro.minetro.libs.jda.api.utils.messages.MessageEditBuilder;
import com.mineTro.minetro.libs.jda.api.utils.messages.MessageEditData;
import com.mineTro.minetro.libs.jda.api.utils.messages.MessageEditRequest;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface MessageEditBuilderMixin<R extends MessageEditRequest<R>> extends AbstractMessageBuilderMixin<R, MessageEditBuilder>, MessageEditRequest<R>
{
    @Nonnull
    @Override
    default R setAttachments(@Nullable Collection<? extends AttachedFile> attachments)
    {
        getBuilder().setAttachments(attachments);
        // This unchecked cast holds only when the implementing class is itself an R, which every
        // setter here relies on.
        return (R) this;
    }

    @Nonnull
    @Override
    default R setReplace(boolean isReplace)
    {
        getBuilder().setReplace(isReplace);
        return (R) this;
    }

    @Nonnull
    @Override
    default R setFiles(@Nullable Collection<? extends FileUpload> files)
    {
        getBuilder().setFiles(files);
        return (R) this;
    }

    @Nonnull
    @Override
    default R applyData(@Nonnull MessageEditData data)
    {
        getBuilder().applyData(data);
        return (R) this;
    }

    @Override
    default boolean isReplace()
    {
        return getBuilder().isReplace();
    }
}
