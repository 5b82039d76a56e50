/*
 * Runs a local bridge that a browser page drives through JSON POST requests on a loopback control
 * port, each checked against a random bearer token, to pick local files, group them into
 * transferable titles and send them to a console. addSources turns picked files into Groups with
 * metadata, /queue turns Groups into Jobs, and startQueue's single worker processes Jobs in list
 * order. PS3 and XBOX 360 Jobs are uploaded over FTP with resume and size checks. PS4 and PS5 Jobs
 * are submitted to a receiver's HTTP API, which pulls the files from a second, LAN-facing HTTP
 * server that streams them and records the byte ranges served. The console settings stored by
 * /connect, the groups map and the jobs list are shared by control threads, the worker and
 * file-server threads.
 */
package ixrorio.transfer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Bridge implements Closeable{
  /**
   * Called by the /pick route with the requested mode; selectionPending stays set until addSources
   * or selectionFailed is called.
   */
  public interface Picker{ void pick(boolean folder)throws Exception; }
  public static final String VERSION="1.0.0";
  public static final int CONTROL_PORT=17654;
  public static final int FILE_PORT=17655;

  /**
   * Fixed for the bridge's lifetime; every control request must present it, so a restart
   * invalidates any token a page still holds.
   */
  private final String token=nonce();
  private final Picker picker;
  private final boolean testMode;
  /**
   * Keyed by Group.id in insertion order, so state() lists groups in the order they were added.
   */
  private final LinkedHashMap<String,Group> groups=new LinkedHashMap<>();
  /**
   * Copy-on-write because the worker, file-server threads and control threads all iterate it
   * without taking the bridge lock.
   */
  private final List<Job> jobs=new CopyOnWriteArrayList<>();
  /**
   * Control and file connections each get four threads, while the single worker thread guarantees
   * that only one transfer runs at a time.
   */
  private final ExecutorService connections=Executors.newFixedThreadPool(4);
  private final ExecutorService fileConnections=Executors.newFixedThreadPool(4);
  private final ExecutorService worker=Executors.newSingleThreadExecutor();
  private ServerSocket control,files;
  /**
   * Volatile because control threads set these flags and the worker or picker side reads them
   * without locking.
   */
  private volatile boolean closed=false,selectionPending=false,running=false,awaitingPicker=false,selectionFolder=false;
  private volatile String selectionError="",consoleIp="",device="PS3",username="",password="";
  private volatile int port=21;

  /**
   * One selected file; its random id becomes the last segment of file-server URLs and the key in
   * Job.ranges.
   */
  public static final class Entry{
    public final String id=nonce();
    public final MetadataReader.Source source;
    Entry(MetadataReader.Source s){source=s;}
  }
  /**
   * A title to transfer: either every file under prefix, or a single file with an empty prefix.
   */
  public static final class Group{
    public final String id=nonce();
    public final List<Entry> files=new ArrayList<>();
    public String prefix="";
    public JSONObject meta;
    /**
     * Total of all source sizes; validateGroup rejects a group whose total is zero or less.
     */
    public long size(){long s=0;for(Entry e:files)s+=e.source.size();return s;}
    /**
     * Copies meta through its string form so that removing the base64 cover affects only the
     * reply; clients fetch the cover separately through /cover.
     */
    JSONObject json()throws Exception{
      JSONObject o=new JSONObject(meta.toString());
      boolean cover=o.has("cover");
      o.remove("cover");
      return o.put("hasCover",cover).put("id",id).put("size",size()).put("fileCount",files.size());
    }
  }
  /**
   * Per-transfer state written by the worker or file-server threads and read by control threads
   * through json().
   */
  private static final class Job{
    /**
     * share is a second random id that appears only in file-server URLs; serveFile matches on it
     * rather than on id.
     */
    final String id=nonce(),share=nonce();
    final Group group;
    final String destination;
    final boolean overwrite;
    volatile String status="queued",message="بانتظار بدء النقل";
    /**
     * sent drives progress display; verified advances only after a whole file's size has been
     * confirmed or the receiver reports completion.
     */
    volatile long sent=0,verified=0;
    /**
     * Index of the next file to upload; earlier files are skipped when an FTP job resumes.
     */
    volatile int index=0;
    volatile boolean pause=false,cancel=false;
    volatile FtpClient ftp;
    /**
     * Stays -1 when the receiver returned no task id, which turns off remote pause, resume and
     * stop for that job.
     */
    volatile int taskId=-1;
    volatile long served=0;
    /**
     * Remote paths this job has already written, so a retry resumes its own partial files instead
     * of treating them as pre-existing.
     */
    final Set<String> touched=new HashSet<>();
    /**
     * Per entry id, served byte intervals as start to exclusive end, kept merged so overlapping or
     * repeated requests are not counted twice.
     */
    final Map<String,TreeMap<Long,Long>> ranges=new HashMap<>();
    Job(Group g,String d,boolean o){group=g;destination=d;overwrite=o;}
    JSONObject json()throws Exception{
      return group.json().put("id",id).put("groupId",group.id).put("status",status)
        .put("message",message).put("sent",sent).put("verified",verified).put("taskId",taskId)
        .put("canPause",taskId>=0||(status.equals("sending")&&ftp!=null));
    }
    /**
     * Merges [from,to) into the file's intervals and recomputes served as the total across all
     * files. Example: after (0,100) the map is {0:100}; then (50,150) merges to {0:150}, and
     * (150,200) touches that interval and merges to {0:200}, so served becomes 200.
     */
    synchronized void served(String file,long from,long to){
      TreeMap<Long,Long> m=ranges.get(file);
      if(m==null)ranges.put(file,m=new TreeMap<Long,Long>());
      Map.Entry<Long,Long> prior=m.floorEntry(from);
      // An interval that starts before from but reaches from or beyond is absorbed, and the merged
      // one starts at its key.
      if(prior!=null&&prior.getValue()>=from){
        from=prior.getKey();
        to=Math.max(to,prior.getValue());
        m.remove(prior.getKey());
      }
      // Swallows every following interval that starts within the new end, extending to as far as
      // the furthest of them reaches.
      for(Map.Entry<Long,Long> next=m.ceilingEntry(from);next!=null&&next.getKey()<=to;next=m.ceilingEntry(from)){
        to=Math.max(to,next.getValue());
        m.remove(next.getKey());
      }
      m.put(from,to);
      long total=0;
      for(TreeMap<Long,Long> z:ranges.values())for(Map.Entry<Long,Long> r:z.entrySet())total+=r.getValue()-r.getKey();
      served=total;
    }
  }

  public Bridge(Picker p,boolean test){picker=p;testMode=test;}
  public String token(){return token;}
  /**
   * 16 bytes from SecureRandom rendered as 32 lowercase hex characters.
   */
  public static String nonce(){byte[] b=new byte[16];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
  /**
   * Standard base64 alphabet with '=' padding; each 3 bytes yield 4 characters. Example: the two
   * bytes 0x4D,0x61 give indices 19, 22 and 4 plus one pad, which is "TWE=".
   */
  public static String base64(byte[] b){char[]a="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();StringBuilder o=new StringBuilder();for(int i=0;i<b.length;i+=3){int x=b[i]&255,y=i+1<b.length?b[i+1]&255:0,z=i+2<b.length?b[i+2]&255:0;o.append(a[x>>2]).append(a[(x&3)<<4|y>>4]).append(i+1<b.length?a[(y&15)<<2|z>>6]:'=').append(i+2<b.length?a[z&63]:'=');}return o.toString();}
  public static boolean localIp(String ip){if(!ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))return false;String[]p=ip.split("\\.");int[]n=new int[4];for(int i=0;i<4;i++){n[i]=Integer.parseInt(p[i]);if(n[i]>255||p[i].length()>1&&p[i].startsWith("0"))return false;}return n[0]==10||n[0]==192&&n[1]==168||n[0]==172&&n[1]>=16&&n[1]<=31;}
  /**
   * The control server listens on loopback only; the file server is started later, on demand.
   */
  public void start()throws Exception{control=new ServerSocket();control.bind(new InetSocketAddress("127.0.0.1",CONTROL_PORT));accept(control,false);}
  /**
   * Each accepted socket is handed to the matching pool; any accept failure, including the one
   * raised when close() shuts the socket, ends the thread.
   */
  private void accept(ServerSocket s,boolean share){Thread t=new Thread(new Runnable(){public void run(){while(!closed){try{Socket k=s.accept();ExecutorService p=share?fileConnections:connections;p.execute(new Runnable(){public void run(){serve(k,share);}});}catch(Exception e){return;}}}},share?"ixrorio-file-server":"ixrorio-control");t.setDaemon(true);t.start();}
  /**
   * Synchronized and null-checked so the LAN-facing file server is bound at most once, on the
   * first package job.
   */
  private synchronized void startFiles()throws Exception{if(files==null){files=new ServerSocket();files.bind(new InetSocketAddress("0.0.0.0",FILE_PORT));accept(files,true);}}
  public boolean awaitingPicker(){return awaitingPicker;}
  public boolean selectionFolder(){return selectionFolder;}
  public void pickerLaunched(){awaitingPicker=false;}
  public synchronized void selectionFailed(String reason){selectionPending=false;awaitingPicker=false;selectionError=reason;}
  /**
   * Builds groups from a picked selection: first it finds folder and split-image prefixes and
   * gathers their files, then every unclaimed file becomes a one-file group. At most 200 groups
   * are added per call.
   */
  public synchronized void addSources(List<MetadataReader.Source> srcs)throws Exception{
    if(srcs.size()>100000)throw new IOException("اختر حتى 100 ألف ملف في المرة الواحدة");
    // Checked against the count before this call, so one call can still add up to 200 more groups.
    if(groups.size()>=400)throw new IOException("وصلت إلى 400 عنصر في هذه الجلسة؛ أكمل الطابور ثم أعد تشغيل المساعد لدفعة جديدة");
    List<Entry>all=new ArrayList<>();
    // Negative sizes are skipped, and an exception from FtpClient.safe on any path aborts the call
    // before a single group is added.
    for(MetadataReader.Source s:srcs){if(s.size()<0)continue;FtpClient.safe(s.relative());all.add(new Entry(s));}
    LinkedHashMap<String,String>prefixes=new LinkedHashMap<>();
    for(Entry e:all){
      String r=e.source.relative().replace('\\','/'),l=r.toLowerCase(Locale.ROOT);
      // A PS3_GAME folder makes its parent the prefix. Example: "Title/PS3_GAME/PARAM.SFO" yields
      // "Title"; a PS3_GAME at the very top has no slash before it and is not matched.
      int i=l.indexOf("/ps3_game/");
      if(i>=0)prefixes.put(r.substring(0,i),"ps3-folder");
      // Removes the 12 characters of "/default.xex", so "Game/default.xex" yields "Game".
      if(l.endsWith("/default.xex"))prefixes.put(r.substring(0,r.length()-12),"xex-folder");
      Matcher c=Pattern.compile("(?i)(^|/)([0-9a-f]{8})/(00007000|000d0000|00000002|000b0000)/").matcher(r);
      // The prefix runs through the 8-hex-digit folder that directly holds one of the four listed
      // folders. Example: "Games/ABCD1234/000D0000/f" yields "Games/ABCD1234", and
      // "ABCD1234/000D0000/f" yields "ABCD1234".
      if(c.find())prefixes.put(r.substring(0,c.start())+(c.group(1).equals("/")?"/":"")+c.group(2),"content-folder");
      Matcher iso=Pattern.compile("(?i)^(.*\\.iso)\\.[0-9]+$").matcher(r);
      // Numbered parts such as "game.iso.0" and "game.iso.1" share the prefix "game.iso"; a
      // repeated prefix keeps its first position but takes the latest format.
      if(iso.matches())prefixes.put(iso.group(1),"split-iso");
    }
    Set<String>used=new HashSet<>();
    int added=0;
    for(Map.Entry<String,String>p:prefixes.entrySet()){
      // Once 200 groups are added, the remaining prefixes are dropped and the loop at the end adds
      // no loose files either.
      if(added>=200)break;
      Group g=new Group();g.prefix=p.getKey();String format=p.getValue();
      for(Entry e:all){
        String r=e.source.relative();
        // Split images match their prefix plus a numeric suffix, while folder groups match only
        // paths strictly inside prefix + "/".
        if(format.equals("split-iso")?r.matches(Pattern.quote(g.prefix)+"\\.[0-9]+$"):r.startsWith(g.prefix+"/")){
          // A file claimed by an earlier prefix is never placed in a later group, so nested
          // prefixes cannot share files.
          if(!used.contains(e.id)){g.files.add(e);used.add(e.id);}
        }
      }
      // A prefix that claims no file is dropped without counting toward the 200 limit.
      if(g.files.isEmpty())continue;
      // The last path segment becomes the default name, and titleSource "filename" records where
      // that name came from.
      String base=g.prefix.substring(g.prefix.lastIndexOf('/')+1);
      g.meta=new JSONObject().put("name",base).put("titleId","").put("titleSource","filename").put("format",format).put("deviceHint",(format.startsWith("ps3")||format.equals("split-iso"))?"PS3":"XBOX 360");
      // PARAM.SFO is read up to 1 MiB and applied to meta; ICON0.PNG up to 2 MiB becomes a base64
      // cover only if MetadataReader.png accepts it. Read failures are ignored, so the
      // filename-based meta stays.
      if(format.equals("ps3-folder"))for(Entry e:g.files){String rel=e.source.relative().toLowerCase(Locale.ROOT);if(rel.endsWith("/ps3_game/param.sfo"))try{MetadataReader.apply(g.meta,MetadataReader.sfo(MetadataReader.read(e.source,0,(int)Math.min(e.source.size(),1048576))));}catch(Exception ignored){}if(rel.endsWith("/ps3_game/icon0.png")&&e.source.size()<=2097152)try{byte[]icon=MetadataReader.read(e.source,0,(int)e.source.size());if(MetadataReader.png(icon))g.meta.put("cover",base64(icon));}catch(Exception ignored){}}
      if(format.equals("xex-folder"))for(Entry e:g.files)if(e.source.name().equalsIgnoreCase("default.xex"))try{JSONObject x=MetadataReader.inspect(e.source);if(x.has("titleId"))g.meta.put("titleId",x.getString("titleId"));}catch(Exception ignored){}
      // Stops at the first file outside a ".data/" folder that inspects as stfs; only that file
      // supplies the title id, content type, cover and, when embedded, the name.
      if(format.equals("content-folder"))for(Entry e:g.files)if(!e.source.relative().contains(".data/"))try{JSONObject x=MetadataReader.inspect(e.source);if(x.optString("format").equals("stfs")){g.meta.put("titleId",x.optString("titleId")).put("contentType",x.optString("contentType"));if(x.optString("titleSource").equals("embedded"))g.meta.put("name",x.optString("name")).put("titleSource","embedded");if(x.has("cover"))g.meta.put("cover",x.getString("cover"));break;}}catch(Exception ignored){}
      groups.put(g.id,g);added++;
    }
    for(Entry e:all){
      // Files already placed in a prefix group are skipped, as is everything once the 200 limit is
      // reached.
      if(used.contains(e.id)||added>=200)continue;
      String n=e.source.name().toLowerCase(Locale.ROOT);
      // Stray icon, image and SFO files are not queued on their own.
      if(n.endsWith(".png")||n.endsWith(".sfo")||n.endsWith(".jpg"))continue;
      Group g=new Group();g.files.add(e);
      // When inspection fails, the group still gets base metadata plus a warning, so the file
      // stays visible in the list instead of vanishing.
      try{g.meta=MetadataReader.inspect(e.source);}
      catch(Exception ex){g.meta=MetadataReader.base(e.source).put("warning","تعذرت قراءة بيانات الملف؛ راجع الاسم والصيغة");}
      groups.put(g.id,g);
      added++;
    }
    // Ends the pending selection; an empty result is reported through selectionError rather than
    // by an exception.
    selectionPending=false;selectionError=added==0?"لم نجد ملفات ألعاب مدعومة داخل التحديد":"";
  }
  private boolean ftpDevice(){return device.equals("PS3")||device.equals("XBOX 360");}
  private void ensureConfigured()throws IOException{if(consoleIp.isEmpty())throw new IOException("اتصل بالجهاز أولاً");}
  /**
   * Dispatches one authenticated control request by route. Every failure is an exception, which
   * serve turns into a 400 reply.
   */
  public JSONObject call(String route,JSONObject b,String auth)throws Exception{
    // Constant-time comparison; an empty or absent bearer token never matches the 32-character
    // token.
    if(!MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),auth.getBytes(StandardCharsets.UTF_8)))throw new IOException("رمز الربط غير صحيح أو انتهت جلسة المساعد");
    if(route.equals("/state"))return state(b.optBoolean("includeGroups",true));
    // Covers come only from this route, because Group.json strips them from the /state listing.
    if(route.equals("/cover")){Group g;synchronized(this){g=groups.get(b.optString("id"));}if(g==null)throw new IOException("الملف غير موجود");return new JSONObject().put("cover",g.meta.optString("cover"));}
    // selectionPending rejects a second picker while one is open. If the picker itself throws, the
    // selection state is reset before the error propagates.
    if(route.equals("/pick")){synchronized(this){if(selectionPending)throw new IOException("نافذة اختيار الملفات مفتوحة");selectionPending=true;awaitingPicker=true;selectionFolder=b.optBoolean("folder");selectionError="";}try{picker.pick(selectionFolder);}catch(Exception e){selectionFailed("تعذر فتح منتقي الملفات");throw e;}return new JSONObject().put("pending",true);}
    if(route.equals("/connect")){
      // Any job that is queued, running, paused or in error blocks switching consoles, because
      // jobs use the current device settings.
      for(Job j:jobs)if(!Arrays.asList("done","sent","cancelled").contains(j.status))throw new IOException("احذف المهام المنتظرة أو المتوقفة قبل تغيير الجهاز");
      // The port defaults to 21 for the FTP devices and to 12800 for the others.
      String ip=b.optString("ip").trim(),d=b.optString("device"),u=b.optString("username"),p=b.optString("password");int portNumber=b.optInt("port",d.equals("PS3")||d.equals("XBOX 360")?21:12800);
      // Loopback is accepted only in test mode; every other address must pass localIp.
      if(!localIp(ip)&&!(testMode&&ip.equals("127.0.0.1")))throw new IOException("أدخل عنوان IPv4 محلياً صحيحاً مثل 192.168.1.10");
      if(!Arrays.asList("PS3","XBOX 360","PS4","PS5").contains(d)||portNumber<1||portNumber>65535)throw new IOException("الجهاز أو المنفذ غير صالح");
      FtpClient.safe(u);FtpClient.safe(p);
      // FTP devices are checked by logging in and issuing PWD; the other devices by one receiver
      // API call. The settings are stored only after that check succeeds.
      if(d.equals("PS3")||d.equals("XBOX 360")){try(FtpClient f=new FtpClient(ip,portNumber,u,p)){f.command("PWD");}}
      else checkRemote(remote(ip,portNumber,d.equals("PS4")?"/api/is_exists":"/api/status",d.equals("PS4")?new JSONObject().put("title_id","CUSA00000"):null));
      consoleIp=ip;device=d;port=portNumber;username=u;password=p;return new JSONObject().put("connected",true).put("device",device);
    }
    // The browse path is normalized by FtpClient.path before listing.
    if(route.equals("/browse")){ensureConfigured();if(!ftpDevice())throw new IOException("تصفح الملفات هنا مخصص لاتصال FTP");String p=FtpClient.path(b.optString("path","/"));try(FtpClient f=ftp()){return new JSONObject().put("path",p).put("entries",f.list(p));}}
    // Directory creation is limited to the device's writable roots, checked before connecting.
    if(route.equals("/mkdir")){ensureConfigured();String p=FtpClient.path(b.optString("path"));writable(p);try(FtpClient f=ftp()){f.mkdirs(p);}return new JSONObject().put("ok",true);}
    if(route.equals("/queue")){
      ensureConfigured();JSONArray ids=b.getJSONArray("groups");String dest=b.optString("destination",defaultDestination());boolean overwrite=b.optBoolean("overwrite",false);
      // Caps one batch at 200 groups and the queue at 400 jobs in total.
      if(ids.length()>200||jobs.size()+ids.length()>400)throw new IOException("الدفعة كبيرة جداً؛ أكمل أو احذف المهام السابقة أولاً");
      // An explicit destination is validated once, before the lock; "auto" is resolved and
      // validated per group below.
      if(ftpDevice()&&!dest.equals("auto"))writable(FtpClient.path(dest));
      List<Job>nj=new ArrayList<>();
      synchronized(this){
        for(int i=0;i<ids.length();i++){
          Group g=groups.get(ids.getString(i));if(g==null)throw new IOException("أعد اختيار الملف");
          validateGroup(g);
          // A group may be queued again only if its earlier jobs finished, were cancelled or ended
          // in error.
          for(Job j:jobs)if(j.group==g&&!Arrays.asList("done","sent","cancelled","error").contains(j.status))throw new IOException("اللعبة موجودة في الطابور");
          String d=dest;
          if(ftpDevice()&&dest.equals("auto")){
            String f=g.meta.optString("format");
            // Auto destinations by device and format. Example: a PS3 pkg goes to
            // /dev_hdd0/packages and a PS3 folder to /dev_hdd0/GAMES; XBOX 360 content goes to
            // /Hdd1/Content/0000000000000000 and everything else to /Hdd1/Games.
            d=device.equals("PS3")?"/dev_hdd0/"+(f.equals("pkg")?"packages":f.equals("ps3-folder")?"GAMES":"PS3ISO"):(f.equals("content-folder")||f.equals("stfs"))?"/Hdd1/Content/0000000000000000":"/Hdd1/Games";
          }
          if(ftpDevice())writable(FtpClient.path(d));
          nj.add(new Job(g,d,overwrite));
        }
        // Jobs are appended only after every group has passed, so a failing id leaves the queue
        // unchanged.
        jobs.addAll(nj);
      }
      return state();
    }
    // Queued jobs do not start on their own; this route or a resume launches the worker.
    if(route.equals("/start")){ensureConfigured();startQueue();return new JSONObject().put("ok",true);}
    if(route.equals("/job")){
      Job j=findJob(b.getString("id"));String act=b.optString("action");
      // Receiver tasks are paused through the API. An FTP job is paused by setting the flag and
      // closing its connection, which makes the upload throw so the worker marks it paused.
      if(act.equals("pause")){
        if(j.taskId>=0){checkRemote(remote(consoleIp,port,"/api/pause_task",new JSONObject().put("task_id",j.taskId)));j.pause=true;j.status="paused";j.message="متوقف مؤقتاً على الجهاز";}
        else if(j.ftp!=null){j.pause=true;j.ftp.close();}else throw new IOException("المستقبِل لا يوفّر إيقافاً مؤقتاً لهذه المهمة");
      }else if(act.equals("resume")){
        // Only paused or failed jobs resume. An FTP job goes back to queued and continues from
        // index, reusing any partial file it wrote.
        if(j.status.equals("paused")||j.status.equals("error")){
          if(j.taskId>=0){checkRemote(remote(consoleIp,port,"/api/resume_task",new JSONObject().put("task_id",j.taskId)));j.pause=false;j.status="submitted";}
          else if(ftpDevice()){j.pause=false;j.status="queued";j.message="بانتظار الاستئناف";}
          else throw new IOException("راجع المهمة على جهاز PlayStation قبل إرسال طلب جديد؛ المستقبِل لم يرجع رقم مهمة");
          startQueue();
        }else throw new IOException("المهمة غير متوقفة");
      }else if(act.equals("cancel")){
        // Receiver tasks are stopped remotely. An active package job without a task id has nothing
        // to stop through, so the request is refused.
        if(j.taskId>=0)checkRemote(remote(consoleIp,port,"/api/stop_task",new JSONObject().put("task_id",j.taskId)));
        else if(active(j)&&j.ftp==null&&!ftpDevice())throw new IOException("أوقف هذه المهمة من واجهة المستقبِل على الجهاز");
        // Closing the FTP connection interrupts an upload in progress; the worker then sees cancel
        // and keeps the cancelled status.
        j.cancel=true;j.pause=false;if(j.ftp!=null)j.ftp.close();j.status="cancelled";j.message="تم إيقاف المهمة؛ قد يبقى ملف جزئي على الجهاز";
      }else if(act.equals("remove")){if(active(j)||j.status.equals("paused"))throw new IOException("أوقف المهمة أولاً");jobs.remove(j);}
      else if(act.equals("up")||act.equals("down")){if(!j.status.equals("queued"))throw new IOException("غيّر ترتيب المهام المنتظرة فقط");synchronized(jobs){int i=jobs.indexOf(j),k=i+(act.equals("up")?-1:1);if(k>=0&&k<jobs.size()&&jobs.get(k).status.equals("queued"))Collections.swap(jobs,i,k);}}
      return state();
    }
    throw new IOException("عملية غير مدعومة");
  }
  private String defaultDestination(){return device.equals("PS3")?"/dev_hdd0/PS3ISO":"/Hdd1/Games";}
  /**
   * Case-insensitive whitelist: the path must equal a root or lie below it. Example:
   * "/dev_hdd0/GAMES/X" passes, but "/dev_hdd0/gamesx" fails. Every device other than PS3 uses the
   * second list.
   */
  private void writable(String path)throws IOException{
    String p=FtpClient.path(path).toLowerCase(Locale.ROOT);
    String[]roots=device.equals("PS3")?new String[]{"/dev_hdd0/ps3iso","/dev_hdd0/games","/dev_hdd0/packages","/dev_usb000/ps3iso","/dev_usb000/games","/dev_usb000/packages"}:new String[]{"/hdd1/games","/hdd1/content","/usb0/games","/usb0/content","/usb1/games","/usb1/content"};
    for(String r:roots)if(p.equals(r)||p.startsWith(r+"/"))return;
    throw new IOException("اختر مجلد ألعاب مدعوماً؛ مجلدات النظام محمية من الكتابة");
  }

  /**
   * Rejects a group whose format or device hint does not suit the connected device, or whose
   * structure is incomplete. PS4 and PS5 accept only pkg, and a PS5 also accepts a PS4 hint.
   */
  private void validateGroup(Group g)throws Exception{
    String format=g.meta.optString("format"),hint=g.meta.optString("deviceHint");
    if(device.equals("PS3")){
      if(!hint.equals("PS3")||!Arrays.asList("pkg","iso","ps3-folder","split-iso").contains(format))
        throw new IOException("اختر ISO لـPS3 أو PKG لـPS3 أو مجلد PS3_GAME كاملاً");
    }else if(device.equals("XBOX 360")){
      if(!hint.equals("XBOX 360")||!Arrays.asList("xex-folder","content-folder","stfs").contains(format))
        throw new IOException("Xbox 360 يحتاج مجلد default.xex كاملاً أو محتوى GOD/XBLA؛ حوّل ISO أولاً");
      // An stfs file of this content type is refused on its own; only the whole folder is
      // accepted.
      if(format.equals("stfs")&&g.meta.optString("contentType").equals("00007000"))
        throw new IOException("اختر مجلد GOD كاملاً بما فيه مجلد .data");
      if(format.equals("stfs")&&!Arrays.asList("000D0000","00000002","000B0000").contains(g.meta.optString("contentType")))
        throw new IOException("نوع حاوية Xbox غير مدعوم للنقل التلقائي");
    }else if(!format.equals("pkg")||(!hint.equals(device)&&!(device.equals("PS5")&&hint.equals("PS4"))))
      throw new IOException("ملف PKG غير متوافق مع الجهاز المختار");
    // A PS3 folder must contain both PARAM.SFO and USRDIR/EBOOT.BIN under PS3_GAME.
    if(format.equals("ps3-folder")){
      boolean sfo=false,eboot=false;
      for(Entry e:g.files){String n=e.source.relative().toLowerCase(Locale.ROOT);sfo|=n.endsWith("/ps3_game/param.sfo");eboot|=n.endsWith("/ps3_game/usrdir/eboot.bin");}
      if(!sfo||!eboot)throw new IOException("مجلد PS3 غير مكتمل: يلزم PARAM.SFO وUSRDIR/EBOOT.BIN");
    }
    if(format.equals("content-folder")){
      if(g.meta.optString("contentType").isEmpty())throw new IOException("لم نجد حاوية Xbox قابلة للقراءة داخل المجلد");
      // Every container file under a 00007000 folder needs at least one selected file under the
      // matching "<path>.data/" folder.
      for(Entry e:g.files){String r=e.source.relative();if(r.toLowerCase(Locale.ROOT).contains("/00007000/")&&!r.contains(".data/")){boolean data=false;for(Entry x:g.files)if(x.source.relative().startsWith(r+".data/"))data=true;if(!data)throw new IOException("مجلد GOD ناقص: لم يتم تحديد مجلد .data المقابل للحاوية");}}
    }
    if(format.equals("split-iso")){
      TreeSet<Integer>p=new TreeSet<>();
      for(Entry e:g.files)p.add(Integer.parseInt(e.source.name().substring(e.source.name().lastIndexOf('.')+1)));
      // The part numbers must be exactly 0..n-1. Example: {0,1,3} fails when 3 is compared with
      // the expected 2, and {1,2} fails at once.
      int i=0;for(int x:p)if(x!=i++)throw new IOException("أجزاء ISO غير متسلسلة أو ناقصة؛ ابدأ من الجزء 0");
    }
    if(g.size()<=0)throw new IOException("الملف فارغ");
  }
  private FtpClient ftp()throws Exception{return new FtpClient(consoleIp,port,username,password);}
  /**
   * These statuses mean the worker or the receiver is still handling the job.
   */
  private static boolean active(Job j){return Arrays.asList("connecting","sending","submitted","installing").contains(j.status);}
  private Job findJob(String id)throws IOException{for(Job j:jobs)if(j.id.equals(id))return j;throw new IOException("المهمة غير موجودة");}
  /**
   * Runs at most one worker loop, guarded by running. Each pass takes the first job that is
   * queued, or submitted and not paused, so list order is queue order. The loop ends when none is
   * left, and each failure becomes a cancelled, paused or error status depending on the flags.
   */
  private synchronized void startQueue(){if(running)return;running=true;worker.execute(new Runnable(){public void run(){try{while(!closed){Job j=null;synchronized(Bridge.this){for(Job c:jobs)if(c.status.equals("queued")||c.status.equals("submitted")&&!c.pause){j=c;break;}if(j==null){running=false;return;}}try{if(ftpDevice())transferFtp(j);else transferPkg(j);}catch(Exception e){if(j.cancel)j.status="cancelled";else if(j.pause){j.status="paused";j.message="متوقف مؤقتاً؛ الملف الجزئي محفوظ على الجهاز";}else{j.status="error";j.message=error(e);}}}}finally{running=false;}}});}

  /**
   * Uploads the files in order. Destination paths are rebuilt and validated for every file,
   * including ones already sent, before resuming at index.
   */
  private void transferFtp(Job j)throws Exception{
    j.status="connecting";j.message="جارٍ الاتصال بالجهاز";long base=0;
    for(int i=0;i<j.group.files.size();i++){
      Entry e=j.group.files.get(i);
      // Folder groups keep the path below the prefix, while single files and split images use the
      // bare file name.
      String rel=j.group.prefix.isEmpty()||j.group.meta.optString("format").equals("split-iso")?e.source.name():e.source.relative().substring(j.group.prefix.length()+1);
      // Adds back the prefix's last segment. Example: prefix "Games/Title" and
      // "Games/Title/PS3_GAME/PARAM.SFO" give "Title/PS3_GAME/PARAM.SFO".
      if(!j.group.prefix.isEmpty()&&!j.group.meta.optString("format").equals("split-iso"))rel=j.group.prefix.substring(j.group.prefix.lastIndexOf('/')+1)+"/"+rel;
      String destination=j.destination,format=j.group.meta.optString("format");
      // On PS3, the destination needs a path segment matching the format's folder. Example: an iso
      // to "/dev_hdd0/PS3ISO/sub" passes, but to "/dev_hdd0/GAMES" it fails.
      if(device.equals("PS3")){String type=format.equals("pkg")?"packages":format.equals("ps3-folder")?"GAMES":"PS3ISO";if(!destination.toLowerCase(Locale.ROOT).matches(".*/"+type.toLowerCase(Locale.ROOT)+"(?:/.*)?"))throw new IOException("هذا النوع يحتاج مجلد "+type);}
      if(device.equals("XBOX 360")&&(format.equals("content-folder")||format.equals("stfs"))){
        if(!destination.toLowerCase(Locale.ROOT).endsWith("/content/0000000000000000"))throw new IOException("اختر مسار Content/0000000000000000 لمحتوى GOD/XBLA/DLC/TU");
        // A loose stfs file is placed under titleId/contentType/name.
        if(format.equals("stfs"))rel=j.group.meta.getString("titleId")+"/"+j.group.meta.getString("contentType")+"/"+e.source.name();
      }
      String dest=FtpClient.path(destination+"/"+rel);writable(dest);
      // Every component of the final path must be 42 characters or fewer and contain none of the
      // listed reserved characters.
      if(device.equals("XBOX 360"))for(String comp:dest.split("/"))if(comp.length()>42||comp.matches(".*[<>:\"\\\\|?*].*"))throw new IOException("اسم أحد الملفات غير متوافق مع FATX (حتى 42 حرفاً، بدون الرموز المحجوزة)");
      // Already verified files only add their size to base, so progress counts them.
      if(i<j.index){base+=e.source.size();continue;}
      // Checked between files so that pause or cancel takes effect before a new connection is
      // opened.
      if(j.pause||j.cancel)throw new IOException("المهمة متوقفة");
      try(FtpClient f=ftp()){
        j.ftp=f;f.mkdirs(dest.substring(0,dest.lastIndexOf('/')));
        // A negative size is treated as no remote file.
        long offset=f.size(dest);
        if(offset>=0){
          // A file this job already wrote is resumed; any other existing file is replaced only when allowed.
          if(j.touched.contains(dest)){if(offset>e.source.size())throw new IOException("حجم الملف الجزئي أكبر من المصدر");}
          else if(!j.overwrite)throw new IOException("الملف موجود مسبقاً؛ فعّل السماح بالاستبدال وأعد إضافته إن أردت استبداله");
          else offset=0;
        }else offset=0;
        // Recorded before uploading so a later retry treats this path as its own partial file.
        j.touched.add(dest);
        j.status="sending";j.message="نقل "+e.source.name();j.sent=base+offset;
        // Appends from offset to the end of the file; the progress callback throws on pause or
        // cancel, aborting the upload.
        if(offset<e.source.size())try(InputStream in=e.source.open(offset)){final long before=base;f.upload(dest,in,offset,e.source.size()-offset,new FtpClient.Progress(){public void update(long uploaded)throws IOException{j.sent=before+uploaded;if(j.pause||j.cancel)throw new IOException("المهمة متوقفة");}});}
        // A file counts as transferred only when the remote size equals the source size.
        if(f.size(dest)!=e.source.size())throw new IOException("لم يتطابق حجم الملف على الجهاز؛ أعد المحاولة");
        // index advances only after verification, so a resume restarts at the first file not yet
        // confirmed.
        base+=e.source.size();j.verified=base;j.sent=base;j.index=i+1;
      }finally{j.ftp=null;}
    }
    j.status="done";j.message=device.equals("PS3")&&j.group.meta.optString("format").equals("pkg")?"اكتمل النقل والتحقق من الحجم؛ ثبّت PKG من Package Manager":"اكتمل النقل والتحقق من حجم الملفات؛ حدّث قائمة الألعاب في الجهاز";
  }
  /**
   * Reads a numeric field or a string accepted by Long.decode, such as "0x1F" (31); an absent or
   * unparsable value yields 0.
   */
  private static long number(JSONObject o,String k){Object v=o.opt(k);if(v instanceof Number)return((Number)v).longValue();try{return Long.decode(String.valueOf(v));}catch(Exception ignored){return 0;}}

  /**
   * Has the receiver download the group's files from the bridge's file server, then polls once per
   * second for completion, stall or failure.
   */
  private void transferPkg(Job j)throws Exception{
    // Submission happens once; a resumed job that already has a task id or is submitted goes
    // straight to polling.
    if(j.taskId<0&&!j.status.equals("submitted")){
      startFiles();String bridge=routeAddress(consoleIp);JSONArray pkgs=new JSONArray();
      for(Entry e:j.group.files)pkgs.put("http://"+bridge+":"+FILE_PORT+"/share/"+j.share+"/"+e.id);
      j.status="connecting";j.message="إرسال طلب التثبيت إلى المستقبِل";JSONObject r=remote(consoleIp,port,"/api/install",new JSONObject().put("type","direct").put("packages",pkgs).put("name",j.group.meta.optString("name")));
      checkRemote(r);j.taskId=r.optInt("task_id",-1);j.status="submitted";j.message="المستقبِل قبل الطلب؛ بانتظار سحب الملف";
    }
    // Only a change in bytes served by the file server resets the stall timer; receiver-reported
    // progress does not.
    long lastProgress=System.currentTimeMillis(),servedSeen=j.served;
    while(!closed&&!j.cancel){
      if(j.pause)break;
      if(j.taskId>=0){
        JSONObject task=remote(consoleIp,port,"/api/get_task_progress",new JSONObject().put("task_id",j.taskId));if(j.pause||j.cancel)break;
        checkRemote(task);long error=number(task,"error");if(error!=0)throw new IOException("الجهاز أبلغ بخطأ تثبيت ("+error+")");
        long transferred=number(task,"transferred_total"),length=number(task,"length_total");
        // Falls back to the per-item fields when the receiver reports no total length.
        if(length<=0){length=number(task,"length");transferred=number(task,"transferred");}
        // Clamped to between 0 and the group size, whatever the receiver reports.
        j.sent=Math.min(j.group.size(),Math.max(0,transferred));if(j.sent>0)j.status="installing";
        j.message="تقدّم مستلَم من جهاز PlayStation";
        // Completion needs both the receiver reporting a full transfer and the file server having
        // served every byte.
        if(length>0&&transferred>=length&&j.served>=j.group.size()){j.status="sent";j.verified=j.group.size();j.sent=j.group.size();j.message="اكتمل تنزيل الملف على الجهاز حسب المستقبِل؛ راجع اكتمال التثبيت في التنزيلات";break;}
      }else{
        // Without a task id, served bytes are the only progress signal.
        j.sent=Math.min(j.group.size(),j.served);if(j.sent>0){j.status="sending";j.message="الجهاز يسحب الملف عبر الشبكة المحلية";}
        if(j.served>=j.group.size()){j.status="sent";j.sent=j.group.size();j.message="اكتمل إرسال الملف؛ هذا المستقبِل لا يقدّم تأكيد اكتمال التثبيت، راجعه على الجهاز";break;}
      }
      if(j.served!=servedSeen){lastProgress=System.currentTimeMillis();servedSeen=j.served;}
      // 180000 ms is three minutes without a new served byte.
      if(System.currentTimeMillis()-lastProgress>180000)throw new IOException("لم يصل تقدّم منذ 3 دقائق؛ افحص المستقبِل والجدار الناري ثم استأنف");
      Thread.sleep(1000);
    }
  }

  /**
   * Connecting a datagram socket sends no packet but makes the system pick a route, so the local
   * address is the interface facing the console. A non-private result is refused unless the
   * console is loopback.
   */
  static String routeAddress(String console)throws Exception{try(DatagramSocket s=new DatagramSocket()){s.connect(InetAddress.getByName(console),9);String a=s.getLocalAddress().getHostAddress();if(!localIp(a)&&!console.equals("127.0.0.1"))throw new IOException("تعذر تحديد عنوان الشبكة المحلية");return a;}}

  /**
   * One request to the receiver: a POST with a JSON body when body is given, otherwise a GET.
   * There is no proxy and no redirect following.
   */
  private static JSONObject remote(String ip,int port,String path,JSONObject body)throws Exception{
    HttpURLConnection c=(HttpURLConnection)new URL("http://"+ip+":"+port+path).openConnection(Proxy.NO_PROXY);
    c.setConnectTimeout(8000);c.setReadTimeout(12000);c.setInstanceFollowRedirects(false);
    try{if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");byte[]b=body.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(b.length);try(OutputStream o=c.getOutputStream()){o.write(b);}}
      // Any status other than 200 fails, including redirects, since following them is turned off.
      if(c.getResponseCode()!=200)throw new IOException("المستقبِل رد بخطأ HTTP "+c.getResponseCode());
      // Stops reading once the body would exceed 1 MiB.
      ByteArrayOutputStream o=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[]b=new byte[4096];for(int n;(n=in.read(b))!=-1;){if(o.size()+n>1048576)throw new IOException("رد المستقبِل كبير جداً");o.write(b,0,n);}}
      try{return new JSONObject(o.toString("UTF-8"));}catch(Exception e){throw new IOException("المستقبِل لم يرجع JSON صالحاً؛ تحقق من IP والمنفذ والنوع");}
    }finally{c.disconnect();}
  }
  /**
   * A status of fail or error, or an explicit ok false, counts as refusal; a reply without these
   * fields passes.
   */
  private static void checkRemote(JSONObject r)throws IOException{if(r.optString("status").equalsIgnoreCase("fail")||r.optString("status").equalsIgnoreCase("error")||r.has("ok")&&!r.optBoolean("ok"))throw new IOException("المستقبِل رفض الطلب؛ راجع تطبيق الاستقبال على الجهاز");}

  public JSONObject state()throws Exception{return state(true);}
  /**
   * Synchronized so groups are read consistently with addSources and /queue; polling with
   * includeGroups false skips the group list.
   */
  public synchronized JSONObject state(boolean includeGroups)throws Exception{
    JSONArray gs=new JSONArray(),js=new JSONArray();
    if(includeGroups)for(Group g:groups.values())gs.put(g.json());
    for(Job j:jobs)js.put(j.json());
    JSONObject o=new JSONObject().put("app","ixrorio-transfer").put("version",VERSION)
      .put("connected",!consoleIp.isEmpty()).put("device",device).put("ip",consoleIp).put("port",port)
      .put("jobs",js).put("selectionPending",selectionPending).put("selectionError",selectionError)
      .put("running",running);
    if(includeGroups)o.put("groups",gs);
    return o;
  }
  /**
   * The two network cases must be tested first, because both are subclasses of IOException.
   */
  public static String error(Exception e){
    if(e instanceof SocketTimeoutException)return "انتهت مهلة الاتصال؛ افحص عنوان IP وشغّل خادم الاستقبال";
    if(e instanceof ConnectException)return "تعذر الاتصال؛ تأكد من الجهاز والمنفذ والشبكة";
    if(e instanceof IOException)return e.getMessage()==null?"انقطع اتصال النقل":e.getMessage();
    return "تعذرت العملية؛ تحقق من الملف والاتصال";
  }

  /**
   * Reads bytes up to LF, drops every CR and decodes as ISO-8859-1; null is returned only at end
   * of stream with nothing read. A line over 8192 bytes throws.
   */
  private static String line(InputStream in)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();for(;;){int b=in.read();if(b==-1)return o.size()==0?null:o.toString("ISO-8859-1");if(b=='\n')return o.toString("ISO-8859-1");if(b!='\r')o.write(b);if(o.size()>8192)throw new IOException("request too long");}}
  /**
   * Parses a minimal HTTP request: three-part request line, at most 80 headers, names lowercased.
   * Every failure is swallowed, and try-with-resources always closes the socket.
   */
  private void serve(Socket s,boolean files){try(s){s.setSoTimeout(15000);InputStream in=new BufferedInputStream(s.getInputStream());String first=line(in);if(first==null)return;String[]q=first.split(" ");if(q.length!=3)return;String method=q[0],target=q[1];Map<String,String>h=new HashMap<>();int count=0;for(String l;(l=line(in))!=null&&!l.isEmpty();){if(++count>80)throw new IOException();int c=l.indexOf(':');if(c>0)h.put(l.substring(0,c).toLowerCase(Locale.ROOT),l.substring(c+1).trim());}
    if(files)serveFile(s,method,target,h);else{
      String origin=h.get("origin"),host=h.get("host");
      // The Host header must be exactly the loopback name with the control port; anything else
      // gets a 403.
      if(!("127.0.0.1:"+CONTROL_PORT).equals(host)&&!("localhost:"+CONTROL_PORT).equals(host)){reply(s,403,new JSONObject().put("error","Host denied"),null);return;}
      // A request without Origin passes; one with Origin must match the single allowed page
      // origin.
      if(origin!=null&&!origin.equals("https://transfer-portal.example")){reply(s,403,new JSONObject().put("error","Origin denied"),null);return;}
      // The CORS preflight gets a 204 with the allow headers and no body.
      if(method.equals("OPTIONS")){reply(s,204,null,origin);return;}
      if(!method.equals("POST")){reply(s,405,new JSONObject().put("error","POST required"),origin);return;}
      if(!h.getOrDefault("content-type","").startsWith("application/json")){reply(s,415,new JSONObject().put("error","JSON required"),origin);return;}
      // A non-numeric length throws, and a negative or over-1-MiB length closes the connection
      // without a reply.
      int n=Integer.parseInt(h.getOrDefault("content-length","0"));if(n<0||n>1048576)throw new IOException();
      byte[]payload=new byte[n];int off=0;while(off<n){int r=in.read(payload,off,n-off);if(r<0)throw new EOFException();off+=r;}
      String a=h.getOrDefault("authorization","");
      // The "Bearer " prefix is stripped; without it an empty token is passed, which call rejects.
      try{reply(s,200,call(target,new JSONObject(new String(payload,StandardCharsets.UTF_8)),a.startsWith("Bearer ")?a.substring(7):""),origin);}
      catch(Exception e){reply(s,400,new JSONObject().put("error",error(e)),origin);}
    }
  }catch(Exception ignored){}}
  /**
   * Writes a complete response and sends CORS headers only when an origin was given; Connection:
   * close matches the single request per socket.
   */
  private static void reply(Socket s,int code,JSONObject body,String origin)throws Exception{byte[]b=body==null?new byte[0]:body.toString().getBytes(StandardCharsets.UTF_8);String h="HTTP/1.1 "+code+" Result\r\nContent-Type: application/json; charset=utf-8\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: "+b.length+"\r\n";if(origin!=null)h+="Access-Control-Allow-Origin: "+origin+"\r\nVary: Origin\r\nAccess-Control-Allow-Methods: POST, OPTIONS\r\nAccess-Control-Allow-Headers: Authorization, Content-Type\r\n";OutputStream o=s.getOutputStream();o.write((h+"\r\n").getBytes(StandardCharsets.ISO_8859_1));o.write(b);o.flush();}

  /**
   * Streams one selected file to the console for a package job, honouring a single byte range.
   * Anything malformed or unauthorized is dropped without a reply.
   */
  private void serveFile(Socket s,String method,String target,Map<String,String>headers)throws Exception{
    if(!method.equals("GET")&&!method.equals("HEAD"))return;
    // Only the address stored by /connect may download.
    if(!s.getInetAddress().getHostAddress().equals(consoleIp))return;
    // "/share/<share>/<entry>" splits into four parts, the first one empty.
    String[]p=target.split("/");if(p.length!=4||!p[1].equals("share"))return;
    Job job=null;Entry entry=null;
    // Takes the first non-cancelled job with this share and looks for the entry only in that job's
    // group.
    for(Job j:jobs)if(j.share.equals(p[2])&&!j.cancel){job=j;for(Entry e:j.group.files)if(e.id.equals(p[3]))entry=e;break;}
    if(job==null||entry==null)return;
    long size=entry.source.size(),start=0,end=size-1;boolean partial=false;String range=headers.get("range");
    // Accepts one "bytes=start-end" range with an optional end, clamped to the last byte. Example:
    // size 1000 and "bytes=900-2000" give 900–999 and a length of 100. A start at or past the
    // size, or the suffix form "bytes=-500", gets a 416.
    if(range!=null){Matcher m=Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);if(!m.matches()){rangeError(s,size);return;}try{start=Long.parseLong(m.group(1));if(!m.group(2).isEmpty())end=Math.min(end,Long.parseLong(m.group(2)));if(start<0||start>=size||end<start)throw new EOFException();partial=true;}catch(Exception e){rangeError(s,size);return;}}
    long len=end-start+1;
    String head="HTTP/1.1 "+(partial?"206 Partial Content":"200 OK")+"\r\nContent-Type: application/octet-stream\r\n"
      +"Accept-Ranges: bytes\r\nConnection: close\r\nContent-Length: "+len+"\r\n"+(partial?"Content-Range: bytes "+start+"-"+end+"/"+size+"\r\n":"")+"\r\n";
    // HEAD gets the same headers as GET but no body.
    OutputStream out=s.getOutputStream();out.write(head.getBytes(StandardCharsets.US_ASCII));if(method.equals("HEAD")){out.flush();return;}
    try(InputStream in=entry.source.open(start)){
      byte[]b=new byte[256*1024];long sent=0;
      // Records progress after every chunk as [start, start+sent); cancelling the job stops the
      // stream mid-file.
      while(sent<len&&!job.cancel){int n=in.read(b,0,(int)Math.min(b.length,len-sent));if(n<0)throw new EOFException();out.write(b,0,n);sent+=n;job.served(entry.id,start,start+sent);}
      out.flush();
    }
  }
  /**
   * Reports the full size so the client can retry with a valid range.
   */
  private static void rangeError(Socket s,long size)throws Exception{s.getOutputStream().write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */"+size+"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));}

  /**
   * Cancels every job and closes live FTP connections so uploads abort. Closing both server
   * sockets ends their accept threads, and the pools are interrupted.
   */
  @Override public void close(){closed=true;for(Job j:jobs){j.cancel=true;if(j.ftp!=null)j.ftp.close();}try{if(control!=null)control.close();}catch(Exception ignored){}try{if(files!=null)files.close();}catch(Exception ignored){}connections.shutdownNow();fileConnections.shutdownNow();worker.shutdownNow();}
}
