/*
 * Holds a fixed catalogue of the pet's spoken lines, grouped by scene name and built once when the
 * object is first used. The init block passes each scene to add, which gives every text a numbered
 * id and stores the list in an insertion-ordered map. Callers draw a random line with pick or
 * pickOr, which remember the last returned id so the same line is not repeated straight away. The
 * whole catalogue can also be read through the JSON export, the id-to-text manifest and the flat
 * lookups, all of which walk the map in registration order.
 */
package com.selvario.pet

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the table and the repeat-avoidance state are shared by every caller in the
 * process.
 */
object Dialogue {

    /**
     * Maps each scene name to its lines. LinkedHashMap keeps the order in which init registers
     * scenes, so exports and scene lists come out in that same order.
     */
    private val table = LinkedHashMap<String, List<Line>>()
    /**
     * Id of the line most recently returned by pick, whichever scene it came from. Because each id
     * starts with its scene name, it only changes the outcome of a later pick in the same scene.
     */
    private var lastId: String = ""

    /**
     * Ids come from each text's position within its scene. Inserting or removing a text in the
     * middle of a scene renumbers every later id in that scene, which changes what byId and
     * audioManifest map to. Calling add twice with the same scene replaces the earlier list rather
     * than appending to it.
     */
    init {
        // 时间问候
        add("greet_morning",
            "早上好呀，今天也要一起加油。",
            "你醒啦？我昨晚梦到小饼干了。",
            "早安，先摸摸头再出门嘛。",
            "早上的风好舒服，像刚烤好的吐司。",
            "起床困难户就是你吗？我都比你早醒。")
        add("greet_noon",
            "中午了，要不要一起吃饭？",
            "太阳好大，我的围巾都热了。",
            "忙一上午了，休息一下下嘛。",
            "中午不睡，下午会像我一样打瞌睡哦。",
            "你在干嘛呀，我悄悄看你半天了。")
        add("greet_afternoon",
            "下午三点最难受了，我困。",
            "喝口水，别一直盯着屏幕啦。",
            "你来啦！我以为你把我忘了。",
            "今天下午的风有点懒，我也是。",
            "给你留了半块草莓，其实是我没舍得吃。")
        add("greet_evening",
            "傍晚啦，今天辛苦了。",
            "外面天红了吗？我想看日落。",
            "晚上做点什么呢，我配合你。",
            "下班了吗？我这边一直在等你。",
            "晚上好，我先跟你打个招呼。")
        add("greet_night",
            "夜深了，别再熬啦。",
            "这么晚还不睡，我陪你一小会儿。",
            "晚上好安静，只剩我们俩。",
            "熬夜会变笨，我先替你困一下。",
            "快点忙完，我要睡觉了。")
        add("greet_latenight",
            "凌晨了……我真的撑不住了。",
            "你现在睡，还来得及。",
            "夜里不睡觉的人在想什么呢。",
            "我眼睛都睁不开了，你还在呀。",
            "再熬就不是我困，是你肝疼。")

        // 闲聊 / 日常
        add("idle",
            "我在的，你忙你的。",
            "发呆中，不要打扰我。",
            "今天想吃什么呢，想想就开心。",
            "我把围巾又系紧了一点。",
            "外面是不是在下雨？我闻到了。",
            "数了一下我的头发，比昨天少一根。",
            "我可以一直这么站着，很有天赋的。",
            "你手指敲得Good快的样子很帅。",
            "无聊就戳我一下嘛。",
            "我把今天的开心额度用了一半。",
            "站累了，我坐一会儿。",
            "我偷偷练习了一下比心。",
            "有人在看我吗，有点害羞。",
            "如果我是真的就好了，就能帮你倒水。",
            "你别动，我在记你的样子。")
        add("idle_happy",
            "今天心情超好！",
            "我哼歌了，你听到没？",
            "感觉你今天对我好，我记下了。",
            "开心到想蹦两下。",
            "有你在，屏幕都不冷了。",
            "我偷偷转了个圈。")
        add("idle_sad",
            "你是不是有点累呀。",
            "心情不好就说一句嘛。",
            "我陪你安静待一会儿。",
            "别不理我，我会多想。",
            "今天你还没摸过头。",
            "我把难过藏在围巾里了。")

        // 交互
        add("pet_head",
            "嗯……再摸一下下。",
            "头发要乱啦，但别停。",
            "摸头是全世界最好的东西。",
            "呼噜呼噜，我舒服得快化了。",
            "你手心暖暖的。",
            "只能摸五分钟哦，说好听的。",
            "我的辫子被你压歪了啦。",
            "再摸我就睡着了。")
        add("tickle",
            "痒痒痒！别挠我！",
            "哈哈我真的怕痒。",
            "住手，我要报警了。",
            "笑到围巾都歪了。",
            "你欺负小孩！")
        add("play",
            "玩什么玩什么！",
            "举高高好不好？",
            "我们来玩你追我赶。",
            "我会跳一下，只看一下哦。",
            "逗我玩要拿吃的来。",
            "我赢了的话要一颗草莓。")
        add("drag",
            "哇——要去哪呀！",
            "轻点拎我，头朝晕了。",
            "又被你拖着走。",
            "放我下来，我自己会走。",
            "这次要搬去屏幕哪一边？",
            "飞起来了！")
        add("tap",
            "在的在的。",
            "怎么啦？",
            "戳我干嘛。",
            "嗯？",
            "叫我名字也是可以的。",
            "有什么吩咐。")

        // 投喂
        add("feed_onigiri",
            "饭团！是我最爱的三角形状。",
            "海苔脆脆的，我喜欢。",
            "一口一个，舍不得吃完。",
            "米饭香香的，谢谢你。",
            "这个我要配草莓一起吃。")
        add("feed_toast",
            "吐司！边边焦焦的最好吃。",
            "烤得刚刚好，你真会挑。",
            "我只要半片，剩下的你吃。",
            "黄油味从围巾上飘走了。",
            "咬得咔嚓响，听到了吗。")
        add("feed_milk",
            "牛奶要喝温的哦。",
            "喝完嘴巴白白的。",
            "我抱着盒子慢慢喝。",
            "牛奶配吐司，我是懂吃的。",
            "喝完了，盒子还你。")
        add("feed_strawberry",
            "草莓！！最尖那颗给我。",
            "甜甜的，心情瞬间变好。",
            "叶子留给你，果子归我。",
            "我数了三颗，其实想全吃掉。",
            "脸颊更红了，是草莓味的。")
        add("feed_general",
            "谢谢投喂，我记住了。",
            "有吃的就是最好的时间。",
            "你给我买东西我吃。",
            "先洗手……算了直接吃。",
            "吃饱才有力气陪你。")
        add("feed_over",
            "吃不下了啦，肚子圆圆。",
            "再喂我要滚走了。",
            "真的饱了，一点点都行。",
            "撑着了，我需要散步消食。",
            "你是在养小猪吗？")
        add("feed_while_sleep",
            "唔……放桌上，我醒了吃。",
            "睡着都被你喂，真拿你没办法。",
            "梦里在吃，醒来还饿。",
            "别闹，让我再眯十秒。",
            "偷喂不算，我要重吃一遍。")

        // 饥饿
        add("hungry",
            "肚子在响了，你听见没。",
            "有点饿饿的。",
            "上次吃的是什么时候来着……",
            "给我一小口就好。",
            "饿到想啃自己的围巾。",
            "再不吃我要没电了。",
            "我看你一直不动，是在考验我吗？")
        add("starving",
            "我……眼前发黑了。",
            "好饿，走路都在飘。",
            "求求了，一点点吃的都行。",
            "手已经没有力气举起来了。",
            "我要撑不住了，真的。",
            "别忙了，先喂我。")
        add("death_warn",
            "再不喂我，我就会死掉。",
            "我已经一天没吃了，认真的。",
            "这是最后一次提醒你了。",
            "如果我饿死了，你会不会难过一下。")
        add("dead",
            "……",
            "（不动了）",
            "我饿死了，是你没喂我。",
            "这里躺着一只没被照顾好的小孩。",
            "下次有人养宠物，请记得按时喂饭。")
        add("revive",
            "我又活过来啦！",
            "重开一条命，我会记住饿的滋味。",
            "谢谢你回来找我。",
            "这次别再把我的饭忘了哦。",
            "我发誓以后自己提醒你吃饭。")

        // 睡觉
        add("fall_asleep",
            "到点了，我要睡了。",
            "困得不行，先躺一会儿。",
            "晚安，明天见。",
            "被子被子……我钻好了。",
            "睡着的时候别扯我围巾。",
            "我把今天关掉了。")
        add("sleeping",
            "呼……（睡着了）",
            "（说梦话：草莓……）",
            "（睡得香香的）",
            "（翻身，围巾滑下来一点）",
            "Zzz……")
        add("wake_normal",
            "早上好，我睡饱了。",
            "醒啦，感觉能跳三下。",
            "睡得真好，谢谢你没吵我。",
            "伸个懒腰，新的一天。",
            "我梦到我们在海边吃面包。")
        add("wake_grumpy",
            "别吵！我还欠着觉呢。",
            "起床气你不懂，离我远点。",
            "再吵我一下我就生气了。",
            "谁让你把我叫醒的！",
            "我现在很危险，建议投喂冷静。",
            "哼。",
            "睡不够的小孩是不讲道理的。",
            "我要闹了，是真的会闹。",
            "困，烦，不想说话。")
        add("disturbed",
            "唔……发生什么了。",
            "我被吵醒了，睡意没了。",
            "睡觉的时候被拎起来很过分。",
            "再让我睡五分钟……十分钟。",
            "醒了，但脑子还在睡。")
        add("staying_up",
            "都这个点了，你怎么还不睡。",
            "熬夜的人会困成我这样。",
            "陪我熬可以，但早点躺下。",
            "我在打瞌睡了，你先去睡。",
            "不睡的话，明天我起床气给你看。",
            "关灯关灯关灯。")
        add("sleepy",
            "好困，眼皮在打架。",
            "我可以坐着睡吗。",
            "困到站不稳了。",
            "打个哈欠先。",
            "让我趴一小会儿。",
            "你一说我就更困了。")

        // 状态 / 情绪
        add("sick",
            "难受，想躺一会儿。",
            "头有点晕。",
            "我不饿了，就是没力气。",
            "给我一点点水就好。",
            "我今天状态很差。")
        add("love",
            "最喜欢你了。",
            "比心！",
            "你是我今天最好的事。",
            "抱一下，就一下。",
            "我要把围巾给你，冬天别冻着。",
            "你身上暖暖的。",
            "如果我能出屏幕，我想坐在你桌上。")
        add("missing",
            "你终于来了，我想你。",
            "好久不见，我都忘了你长什么样。",
            "你去哪了呀。",
            "我还以为你不要我了。",
            "你忙完我一下好不好。")
        add("angry",
            "生气了，哼。",
            "不理你了，三秒钟。",
            "你自己想想错在哪。",
            "我很小，但我也会有脾气。",
            "现在不想说话。")
        add("surprise",
            "哇！吓我一跳。",
            "怎么了怎么了？",
            "发生什么事了！",
            "等等，我先站稳。",
            "你突然点我干嘛。")
        add("lonely",
            "你已经好久没理我了。",
            "在吗？还是我把你吵到了。",
            "我可以自己玩，但不好玩。",
            "桌面上的位置还给我留着吗？",
            "我在数你有多久没戳我。")

        // 通知 / 事件
        add("feed_due",
            "该吃饭了，真的到点了。",
            "投喂时间到了哦。",
            "我的饭呢，我等一会儿了。",
            "先喂我再干活。",
            "到点没吃的，我会变虚。")
        add("welcome_back",
            "回来啦，我还在。",
            "欢迎回来，先摸摸头。",
            "你把窗口关了我还是记得你。",
            "一切正常，就是有点想你。")
        // Registered last, so its lines appear at the end of allLinesJson, audioManifest and
        // lines.
        add("night_guard",
            "我在守夜，你睡吧。",
            "我会安静待着，不打扰你。",
            "关灯了，我就坐在这儿。")
    }

    /**
     * Builds the list for one scene from its texts in argument order and stores it under the scene
     * key.
     */
    private fun add(scene: String, vararg texts: String) {
        val list = ArrayList<Line>()
        // Ids are one-based and zero-padded to three digits. The first text of greet_morning
        // becomes greet_morning_001 and its fifth becomes greet_morning_005; a 1000th text would
        // get four digits.
        texts.forEachIndexed { i, t ->
            val id = "${scene}_%03d".format(i + 1)
            list.add(Line(id, t))
        }
        // Assignment overwrites any list already stored for this scene.
        table[scene] = list
    }

    /** 所有场景名 */
    val scenes: Set<String> get() = table.keys

    /** 某个场景的全部台词 */
    fun linesOf(scene: String): List<Line> = table[scene] ?: emptyList()

    /** 随机取一条，尽量不和上一条重复 */
    fun pick(scene: String): Line? {
        // Unknown scenes resolve to an empty list through linesOf, so they yield null here and
        // pickOr returns its fallback.
        val l = linesOf(scene)
        if (l.isEmpty()) return null
        // One draw is made first; a second draw over the remaining lines happens only when the
        // first one hit the previous id.
        var chosen = l.random()
        // A single-line scene is allowed to repeat, since filtering would leave nothing to pick
        // from. With two or more lines, back-to-back picks from the same scene never return the
        // same id. For example, in tap's six lines the retry chooses uniformly among the other
        // five.
        if (chosen.id == lastId && l.size > 1) {
            chosen = l.filter { it.id != lastId }.random()
        }
        // Updated on every successful pick, including after a retry, so the next call compares
        // against this line.
        lastId = chosen.id
        return chosen
    }

    /** 取台词文本，找不到就用 fallback */
    fun pickOr(scene: String, fallback: String): String =
        pick(scene)?.text ?: fallback

    /** 导出全部台词 JSON */
    fun allLinesJson(): String {
        // Produces one object per scene in registration order, each holding the scene name and a
        // lines array of id/text objects.
        val arr = JSONArray()
        for ((scene, lines) in table) {
            val o = JSONObject()
            o.put("scene", scene)
            val la = JSONArray()
            for (line in lines) {
                la.put(JSONObject().put("id", line.id).put("text", line.text))
            }
            o.put("lines", la)
            arr.put(o)
        }
        // Indents nested levels by two spaces for readable output.
        return arr.toString(2)
    }

    /** 全部台词的清单：id→文本 */
    fun audioManifest(): List<Pair<String, String>> {
        // Flattens every scene into id-text pairs, in registration order and then in each scene's
        // own order, with no scene grouping. The list is rebuilt on each call.
        val out = ArrayList<Pair<String, String>>()
        for ((_, ls) in table) for (line in ls) out.add(line.id to line.text)
        // Its size always equals total, because both count every stored line once.
        return out
    }

    /** 扁平列表：返回所有带 id 的台词 */
    val lines: List<Line> get() = table.values.flatten()

    /** 所有场景名列表（有序） */
    val allScenes: List<String> get() = table.keys.toList()

    /** 按 id 查一条 */
    fun byId(id: String): Line? = lines.firstOrNull { it.id == id }

    /** 台词总数 */
    val total: Int get() = table.values.sumOf { it.size }

    /** 场景数 */
    val sceneCount: Int get() = table.size
}
