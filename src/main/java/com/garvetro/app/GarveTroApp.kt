package com.garvetro.app

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** The whole screen: one scrolling column of sections, each shown when UiState calls for it. */
@Composable
fun GarveTroApp(model: MeshModel = viewModel()) {
    val state by model.state.collectAsState()
    var title by rememberSaveable { mutableStateOf("") }
    var link by rememberSaveable { mutableStateOf("") }
    val images = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
    val pickToShare = rememberLauncherForActivityResult(PickMultipleVisualMedia()) { model.createShare(it, title) }
    val pickToAdd = rememberLauncherForActivityResult(PickMultipleVisualMedia()) { model.addPhotos(it) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (!state.ready) {
                    Text("正在载入…")
                    return@Column
                }
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.status.isNotEmpty()) Text(state.status, color = MaterialTheme.colorScheme.error)
                if (state.notice.isNotEmpty()) Text(state.notice)
                val session = state.session
                if (session == null) {
                    Field("名称", state.draftName, "draftName", model::updateDraft)
                    Button(model::register) { Text("登记") }
                    return@Column
                }
                Text(session.displayName + if (session.appleLinked) " · 已绑定 Apple" else " · 未绑定 Apple")
                Field("名称", state.draftName, "draftName", model::updateDraft)
                Field("简介", state.bio, "bio", model::updateBio)
                Field("城市", state.city, "city", model::updateCity)
                Field("联系方式", state.contact, "contact", model::updateContact)
                Button(model::saveProfile) { Text("保存资料") }

                HorizontalDivider()
                Field("找人：名称、城市或联系方式", state.peopleQuery, "query", model::updateQuery)
                Button(model::findPeople) { Text("搜索") }
                for (person in state.people) {
                    Text("${person.displayName} · ${person.city}")
                    Text(person.bio)
                    Text(person.contact)
                    Text("分享 ${person.sharedCount} 张 · 保存 ${person.savedCount} 张")
                }

                HorizontalDivider()
                Field("标题", title, "title") { title = it }
                Button({ pickToShare.launch(images) }) { Text("选照片分享") }
                if (state.shareUrl.isNotEmpty()) SelectionContainer { Text(state.shareUrl) }
                Field("粘贴收到的链接", link, "link") { link = it }
                Button({ model.accept(link) }) { Text("打开链接") }

                HorizontalDivider()
                for (share in state.shares) {
                    Text(share.title)
                    Text((if (share.role == "sent") "发出的" else "收到的") + " · ${share.photoCount} 张")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ model.open(share) }) { Text("打开") }
                        OutlinedButton({ model.remove(share) }) { Text("移除") }
                        if (share.role == "sent") OutlinedButton({ model.revoke(share) }) { Text("撤销") }
                    }
                }

                val open = state.openShare ?: return@Column
                HorizontalDivider()
                Text(open.title, style = MaterialTheme.typography.titleMedium)
                Row(Modifier.toggleable(open.autoSave, onValueChange = model::setAutoSave)) {
                    Text("自动保存", Modifier.padding(end = 8.dp))
                    Switch(open.autoSave, null)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(model::closeGallery) { Text("关闭") }
                    OutlinedButton(model::saveAll) { Text("全部保存") }
                    OutlinedButton({ pickToAdd.launch(images) }) { Text("添加照片") }
                }
                val photo = state.gallery.getOrNull(state.selected)
                if (photo != null) {
                    Picture(photo, Modifier.fillMaxWidth())
                    Text(photo.name)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ model.step(-1) }) { Text("上一张") }
                        OutlinedButton({ model.step(1) }) { Text("下一张") }
                        OutlinedButton(model::saveSelected) { Text("保存这张") }
                        OutlinedButton({ model.select(-1) }) { Text("返回") }
                    }
                    state.cards[photo.sha256]?.let { card ->
                        Text("分享者：" + card.sharedBy.joinToString("、") { it.displayName })
                        for (holder in card.holders) {
                            val kinds = listOfNotNull("分享".takeIf { holder.shared }, "保存".takeIf { holder.saved })
                            Text("持有：${holder.displayName}（${kinds.joinToString("、")}）" + (holder.from?.let { "，来自 ${it.displayName}" } ?: ""))
                        }
                        Text("保存过：" + card.savers.joinToString("、") { it.displayName })
                    }
                } else {
                    for (row in state.gallery.withIndex().chunked(3)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for ((index, item) in row) {
                                Box(Modifier.size(96.dp).testTag("photo").clickable { model.select(index) }) { Picture(item, Modifier.fillMaxSize()) }
                            }
                        }
                    }
                }
                val activity = state.activity ?: return@Column
                for ((heading, rows) in listOf("看过" to activity.viewed, "下载过" to activity.downloaded, "存到手机" to activity.phones, "关注" to activity.followers)) {
                    Text(heading, style = MaterialTheme.typography.titleSmall)
                    for (row in rows) Text("${row.displayName} · ${row.client} · ${row.count} 次 · ${row.savedAt}")
                }
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) })
}

/** The photo's preview (or its original, once shown) as an image, else its name. */
@Composable
private fun Picture(photo: GalleryPhoto, modifier: Modifier) {
    val bitmap = remember(photo.preview) { photo.preview?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    if (bitmap != null) Image(bitmap.asImageBitmap(), photo.name, modifier) else Text(photo.name, modifier)
}
