/*
 * HTTP endpoint for license status, with the license kept under WEB-INF/license in the web app's
 * real path and that folder created if missing. GET re-checks the stored license and writes "true"
 * or "false"; POST takes the first uploaded file of a multipart request, checks it, and Checker
 * stores it if it is valid. The static check lets other code test the license without a servlet
 * instance.
 */
package com.dorvador.register.web;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckServlet extends HttpServlet {

	private static final long serialVersionUID = 2994069428485215809L;
	private static Log log = LogFactory.getLog(CheckServlet.class);
	private Checker checker;
	@Override
	public void init() throws ServletException {
		checker = new Checker(license(getServletContext()));
	}
	
	private static File license(ServletContext cxt){
		File dir = new File(cxt.getRealPath("/WEB-INF/license/"));
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * 检查license
	 * @param cxt
	 * @return
	 */
	public static boolean check(ServletContext cxt){
		return Checker.check(license(cxt));
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A failed check also deletes the stored license (see Checker.check()).
		boolean ret = checker.check();								//验证
		Writer out = resp.getWriter();								//获取输出缓冲流
		out.write(String.valueOf(ret));								//打印当前状态
		out.flush();												//刷新到响应
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		boolean ret = false;
		// Non-multipart posts get "false" and leave the stored license alone.
		if(ServletFileUpload.isMultipartContent(req)){
			byte[] data = null;
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();//工厂类
				ServletFileUpload upload = new ServletFileUpload(factory);		//创建ServletFileUpload对象，真正解析请求的内容
				List<FileItem> list = upload.parseRequest(req);					//获取所有的item
				Iterator<FileItem> iterator = list.iterator();					//转换为迭代器
				// Only the first file item is used; any later ones are ignored.
				while(iterator.hasNext()){
					FileItem item = iterator.next();
					if(item.isFormField()){										//如果是一个简单的字段则：
						continue;
					}
					data = item.get();
					item.delete();												//清除临时文件
					break;
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			ret = checker.check(data);
			if(log.isDebugEnabled()){
				log.debug("License check "+ret);
			}
		}
		Writer out = resp.getWriter();
		out.write(String.valueOf(ret));
		out.flush();
	}
}
