/*
 * Lets users with the SYSTEM_CONFIG right view, add, edit and delete items of the configuration
 * with id 1. Each handler checks that right first. Changes go through ConfigService, and each
 * successful change is saved as a Log via prepareLog and LogService. Input problems are reported
 * through the "flash_notice" session attribute, and every change handler redirects to list.htm.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ConfigItem;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.service.ConfigService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.util.StringUtils;

import org.gelivable.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 系统配置
 */
@Controller
public class ConfigController extends AbstractController {
	@Autowired
	LogService logService;

	@Autowired
	ConfigService configService;

	@RequestMapping("/config/list.htm")
	public void list(ModelMap model) {
		// Runs before the config is loaded, so a user without the right never gets any config data
		// in the model.
		authFacade.checkRight(1, Function.SYSTEM_CONFIG, getCurrentUser().getUserId());
		Config config = Config.getById(1);
		model.addAttribute(config);
	}

	@RequestMapping("/config/put.htm")
	public String put(@RequestParam("id") String id,
			@RequestParam("key") String key,
			@RequestParam("value") String value,
			@RequestParam("description") String description) {
		authFacade.checkRight(1, Function.SYSTEM_CONFIG, getCurrentUser().getUserId());
		Log log = null;
		ConfigItem configItem = new ConfigItem();
		// Both key and value must be non-blank, but description may be blank. Otherwise nothing is
		// saved and only the notice is set.
		if(!StringUtils.isBlank(key) && !StringUtils.isBlank(value)){
			Config config = Config.getById(1);
			// A blank id means create. The key is compared case-sensitively against every existing
			// item, and a match returns early with no save and no log.
			if(StringUtils.isBlank(id)){
				//检查是否已经有相同名字的配置项
				for(ConfigItem c : config.getItems()){
					if(c.getKey().equals(key)){
						EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "已经存在同名配置项！ ");
						return "redirect:list.htm";
					}
				}
				configItem.setConfigId(1);
				configItem.setKey(key);
				configItem.setValue(value);
				configItem.setDescription(description);
				configService.createConfigItem(configItem);
				log = prepareLog("create", key + " -- " + value);
			}else{
				// Long.parseLong throws NumberFormatException for a non-numeric id. The edit path
				// does not check for duplicate keys.
				configItem.setConfigItemId(Long.parseLong(id));
				configItem.setConfigId(1);
				configItem.setKey(key);
				configItem.setValue(value);
				configItem.setDescription(description);
				configService.updateConfigItem(configItem);
				log = prepareLog("edit", key + " -- " + value);
			}
			// Both branches assign log before this point, so an audit entry is written for every
			// create or edit that reaches here.
			logService.createLog(log);
		}else{
			EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "配置项和取值不能为空");
		}
		
		return "redirect:list.htm";
	}

	@RequestMapping("/config/remove.htm")
	public String remove(@RequestParam("id") long id) {
		authFacade.checkRight(1, Function.SYSTEM_CONFIG, getCurrentUser().getUserId());
		ConfigItem configItem = ConfigItem.getById(id);
		configService.removeConfigItem(configItem);
		// The log text is taken from the item loaded before its removal, so it records the values
		// that were deleted.
		Log log = prepareLog(configItem.toString());
		logService.createLog(log);
		return "redirect:list.htm";
	}
}
